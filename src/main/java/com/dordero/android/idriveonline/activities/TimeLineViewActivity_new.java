/*
 * Shows backed-up photos and videos as a grid, newest capture first, read by a CursorLoader from
 * the provider's timeline table, with search, multi-select, delete, restore and share. onCreate
 * asks for a connection check. onResult then starts loader 0 and a TimeLineViewPhotosTask that
 * fills the table, and each insertion or completion restarts loader 0, so onLoadFinished swaps the
 * cursor and sets the loading text, spinners and pull-to-refresh. Search state lives in flags such
 * as searchMode, and selection lives in the adapter's selectedItems map keyed by grid position.
 * Actions pass a network check and a trusted-device check, and flags tell onActivityResult which
 * action to resume.
 */
package com.dordero.android.idriveonline.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.services.GetPlacesJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.widget.FaceRecyclerView;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import app.permission.PermissionUtils;
import account.CredentialCheckTask;
import account.ShareEmailTask;
import app.adapters.HexObjectCodec;
import app.adapters.LocationAdapter;
import app.adapters.MediaTypeAdapter;
import app.adapters.RecentSearchAdapter;
import app.adapters.TimelineCursorAdapter;
import listeners.DialogHost;
import com.dordero.android.idriveonline.interfaces.TimeLineViewPhotosTaskInterface;
import listeners.ShareListener;
import app.offline.OfflineStore;
import permission.PermissionChecker;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import storage.StorageException;
import storage.StorageUtils;
import com.dordero.android.idriveonline.tasks.TimeLineViewPhotosTask;
import app.login.RestoreMediaTask;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.FileEntry;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.UploadColumns;
import app.util.UrlListener;

/**
 * The activity is its own loader callback, photos-task listener, adapter listener, refresh
 * listener, and click, editor, focus and suggestion listener. Every one of those callbacks
 * therefore reads and writes the same fields declared below, and the order in which the framework
 * and background tasks call them decides what the screen shows.
 */
public class TimeLineViewActivity_new
        extends IDriveActivity
        implements LoaderManager.LoaderCallbacks,
        TimeLineViewPhotosTaskInterface, TimelineCursorAdapter.TimelineListener,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnFocusChangeListener,
        ShareTargetFragment.TargetListener,
        CredentialCheckTask.ResultListener,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SearchView.OnSuggestionListener {

    private FaceRecyclerView recyclerView = null;
    private GridLayoutManager layoutManager = null;
    private SharedPreferences preferences = null;
    /**
     * Read from preferences in onCreate. The stored password is decrypted there only when it is
     * non-empty, so an empty preference stays the empty string.
     */
    private String username = "";
    private String password = "";
    /**
     * Read once in onCreate. A value of "yes" makes the action mode inflate the dedup menus, so a
     * change to the preference after onCreate is not seen by this screen.
     */
    private String dedupSetting = "";
    /**
     * deleteResultCallback reads this task's result string, so the field must point at the task
     * that reports into that callback. deleteSelectedItems assigns it just before starting the
     * task.
     */
    private DeleteFilesTask deleteTask = null;
    /**
     * A new receiver is created on every onStart and unregistered in onStop, so the field always
     * holds the one registered for the current start.
     */
    private TimelineUploadReceiver uploadReceiver = null;

    /**
     * Runs on the upload-timeline broadcast and restarts loader 0 with no arguments, which reloads
     * the unfiltered grid. It does nothing while searchMode is true, so a shown search result is
     * not replaced by the full timeline.
     */
    private class TimelineUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onReceive()", "calling refreshloader");
            if (!TimeLineViewActivity_new.this.searchMode) {
                TimeLineViewActivity_new.this.getSupportLoaderManager()
                        .restartLoader(0, null, TimeLineViewActivity_new.this);
            }
        }
    }

    /**
     * Holds the current cursor, the selection map keyed by adapter position, the selection mode
     * and the searchFilter string. onCreateLoader writes that string for each query.
     */
    private TimelineCursorAdapter timelineAdapter = null;
    private ActionBar actionBar = null;
    private Toolbar toolbar = null;
    private CardView locationSearchCard;
    private CardView recentSearchCard;
    private SwipeRefreshLayout swipeRefresh = null;
    private ProgressBar titleProgressBar = null;
    private TextView loadingText = null;
    private ProgressBar progressBar = null;
    private RecyclerScrollListener scrollListener = null;
    /**
     * True from onCreate until the first onLoadFinished, or until onResult takes its no-connection
     * path. It decides whether onLoadFinished runs its first-load branch or its normal branch.
     */
    private boolean initialLoad = false;
    private TwitterAuthTask twitterAuthTask = null;
    private TweetTask tweetTask = null;
    private CallbackManager callbackManager = null;
    private ShareDialog facebookShare = null;
    private LinearLayout bottomProgressLayout = null;
    private ImageView downloadCancelButton = null;
    private RestoreMediaTask restoreTask = null;
    /**
     * Used only by onRequestPermissionsResult, to choose between its two denial branches.
     */
    private String[] storagePermissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
    /**
     * Refreshed from the "IDrivePremissionFile" preferences on every action-mode click and written
     * back after a permission result, under the key "isNeverAskAgain".
     */
    private boolean neverAskAgain = true;
    private boolean showPermissionDialog = false;
    /**
     * True from a click on the search icon until the search item collapses. While it is true,
     * loader restarts from uploads, photo insertion and task completion are skipped, and
     * pull-to-refresh is kept disabled.
     */
    private boolean searchMode = false;
    private MenuItem searchMenuItem;
    private ListView searchListView;
    private ListView locationListView;
    private ListView recentSearchListView;
    private ImageView searchCloseButton;
    /**
     * Rebuilt on each search-icon click with exactly "Photos" and "Videos". categoryClickListener
     * and onCreateLoader compare against these literal strings.
     */
    private ArrayList<String> categoryOptions = null;
    /**
     * These three flags are set when a category or a place is picked. The next non-initial
     * onLoadFinished clears all three and removes the search overlay, so the results become
     * visible.
     */
    private boolean videoSearchMode = false;
    private boolean photoSearchMode = false;
    private boolean locationSearchMode = false;
    /**
     * Set true when the search item expands and false when a category or place is picked or the
     * item collapses.
     */
    private boolean searchPending = false;
    /**
     * Set on collapse and cleared on the search-icon click. While it is true, the close button and
     * the query handlers do not re-add the overlay.
     */
    private boolean searchCollapsed = false;
    private ArrayList<String> sortedLocations = null;

    /**
     * Decides how many grid columns an item takes. Rows whose adapter view type is 0 fill the
     * whole row, and every other type takes one column. With a span count of 4, a type-0 row spans
     * 4 columns and an item of another type spans 1.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = TimeLineViewActivity_new.this.timelineAdapter.getItemViewType(position);
            return (viewType == 0) ? TimeLineViewActivity_new.this.layoutManager.getSpanCount() : 1;
        }
    };

    /**
     * Set from the pager's result under request code 101. The next query submit or change then
     * runs the search directly instead of showing suggestions, and resets the flag.
     */
    boolean fromTimelinePager = false;

    /**
     * Written by the shareListener callbacks and by onTargetChosen to record which kind of share
     * is under way.
     */
    ShareMethod shareType;
    /**
     * Keeps the loader most recently built by onCreateLoader.
     */
    private CursorLoader cursorLoader = null;

    /**
     * Allows pull-to-refresh only while the grid is at its top, no refresh is running, the adapter
     * is in normal (not selection) mode, and search is off.
     */
    class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (TimeLineViewActivity_new.this.swipeRefresh != null && recyclerView != null
                    && TimeLineViewActivity_new.this.layoutManager != null) {
                boolean refreshing = TimeLineViewActivity_new.this.swipeRefresh.isRefreshing();
                // The grid counts as at its top when it has no child views, as with an empty
                // cursor, or when its first visible position is 0.
                boolean atTop = false;
                if (!refreshing
                        && TimeLineViewActivity_new.this.timelineAdapter.getSelectionMode() == UploadColumns.NORMAL_MODE.intValue()
                        && (recyclerView.getChildAt(0) == null || TimeLineViewActivity_new.this.layoutManager.findFirstVisibleItemPosition() == 0)) {
                    atTop = true;
                }
                // In search mode the enabled state is left alone, because the search handlers keep
                // pull-to-refresh switched off.
                if (!TimeLineViewActivity_new.this.searchMode) {
                    TimeLineViewActivity_new.this.swipeRefresh.setEnabled(atTop);
                }
            }
        }

        public RecyclerScrollListener() {
        }
    }

    /**
     * The ActionMode shown during multi-select. onDestroyActionMode sets it back to null. While it
     * is non-null, onItemLongPress ignores new long presses.
     */
    private ActionMode selectionMode = null;

    /**
     * onCreateOptionsMenu shows no menu until this is true. It is set by the first non-empty load,
     * by photo insertion and by task completion, and each of these also invalidates or reloads.
     */
    private boolean menuEnabled = false;
    /**
     * Replaced on each search-icon click by TimelineCursorAdapter.recentPlaces. Only a sorted copy
     * of it is shown.
     */
    private ArrayList<String> recentLocations = new ArrayList<>();
    /**
     * Read and reset only in onDestroy.
     */
    private boolean orientationLocked = false;
    /**
     * These three flags record which action started a trusted-device check. When request code 3023
     * returns success, onActivityResult resumes restore first, then share, then delete. Every
     * action-mode click clears all three.
     */
    private boolean restoreRequested = false;
    private boolean shareRequested = false;
    private boolean deleteRequested = false;
    private SearchView searchView;
    private LocationAdapter locationAdapter;
    private RecentSearchAdapter recentSearchAdapter;
    private SimpleCursorAdapter suggestionAdapter;
    private MediaTypeAdapter mediaTypeAdapter;
    /**
     * One dialog reused for the storage-permission rationale. Its content view is set again on
     * every permission result.
     */
    private Dialog permissionDialog = null;
    /**
     * Both values are computed once in onCreate with ShareDialog.canShow for video and link
     * content.
     */
    private boolean canShareVideo;
    private boolean canShareLink;
    private TextView progressText;
    private AutoCompleteTextView searchText;
    private View searchOverlayView;
    private FrameLayout searchOverlay;
    /**
     * At most three entries, newest first. The list is stored hex-serialized under the
     * "recentsearch" preference, and the search-icon click loads it back.
     */
    private ArrayList recentSearches = new ArrayList<>();
    /**
     * Non-null while a TimeLineViewPhotosTask is running. It blocks a second pull-to-refresh,
     * keeps the bottom spinner visible in onLoadFinished, and is cancelled in onDestroy.
     */
    private TimeLineViewPhotosTask refreshTask = null;
    /**
     * Place names offered as suggestions. The search-icon click takes them from
     * TimelineCursorAdapter.allPlaces, and the list stays empty until that click.
     */
    private ArrayList<String> placeNames = new ArrayList<>();
    /**
     * onShareLinkCompleted reads this task's result message and share id, so startShareFlow must
     * assign the field before the task reports.
     */
    private ShareEmailTask shareEmailTask;
    /**
     * The target intent chosen in the export dialog, kept when onTargetChosen starts the link
     * share.
     */
    Intent pendingShareIntent;
    /**
     * The last text entered for a tweet. The "retweet" result message quotes it.
     */
    String tweetText = "";
    ShareLinkTask shareTask = null;

    public ActionMode.Callback actionModeCallback = new TimelineActionModeCallback();

    /**
     * If the preferences already contain "user_token", Twitter authorization is skipped and the
     * link share task starts at once. Otherwise status dialog 13 is shown and a TwitterAuthTask
     * fetches an authorization URL, which authUrlListener opens in the auth dialog.
     */
    void startTwitterLogin() {
        if (AppPrefs.getPreferences().contains("user_token")) {
            startFacebookShare("", "");
        } else {
            showStatusDialog(13);
            twitterAuthTask = new TwitterAuthTask(this, authUrlListener);
            twitterAuthTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
        }
    }

    /**
     * Restores the current selection to the device. Without a network it only shows a toast.
     * restoreRequested is set first so that a 3023 result from TrustedDeviceActivity re-enters
     * this method. On an untrusted device an OTP is sent, and TrustedDeviceActivity opens only
     * when the reply says the device is not authorized. An authorized reply takes no further step
     * in this callback.
     */
    void startDownload() {
        if (AppUtils.isNetworkAvailable(this)) {
            restoreRequested = true;
            if (!AppPrefs.getPreferences().getBoolean("isThisDeviceIPTrusted", false)) {
                AppUtils.sendTrustedDeviceOtp(this, false,
                        new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                            @Override
                            public void onSendTrustedDeviceOTPTaskCompleted(boolean isAuthorizedDevice) {
                                if (!isAuthorizedDevice) {
                                    Intent intent = new Intent(TimeLineViewActivity_new.this,
                                            TrustedDeviceActivity.class);
                                    TimeLineViewActivity_new.this.startActivityForResult(intent, 3023);
                                }
                            }
                        });
            } else {
                // The device's download-path preference lives in the file named by
                // AppUtils.getPreferenceFileName, not in the shared preferences used elsewhere.
                SharedPreferences sp = getSharedPreferences(AppUtils.getPreferenceFileName(this), 0);
                if (sp.getString("downloadpath", null) == null) {
                    String sdPath = "";
                    try {
                        StorageUtils.refresh();
                        if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            sdPath = StorageUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        }
                    } catch (StorageException e3) {
                        e3.printStackTrace();
                    }
                    sdPath.equals("");
                } else {
                    // The public Downloads directory is resolved only when StorageUtils reports
                    // the medium as mounted. A StorageException is printed and leaves sdPath
                    // empty.
                    String sdPath = "";
                    try {
                        StorageUtils.refresh();
                        if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            sdPath = StorageUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        }
                    } catch (StorageException e4) {
                        e4.printStackTrace();
                    }
                    // A stored download path is cleared when the public Downloads directory cannot
                    // be resolved now, for example when the medium is not mounted.
                    if (sdPath.equals("")) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("downloadpath", null);
                        editor.commit();
                    }
                }
                // Both branches reach beginRestore, which builds the restore list from the
                // adapter's current selection.
                beginRestore();
            }
        } else {
            Toast.makeText(getApplicationContext(), AppUtils.getNoNetworkMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While search is active, back does nothing here. Outside search it finishes the screen.
     * onKeyDown handles the back key first, and there an active selection only ends the selection.
     */
    @Override
    public void onBackPressed() {
        if (!this.searchMode) {
            finish();
        }
    }

    /**
     * Click handler of the search field's close button, wired in onCreateOptionsMenu. It returns
     * early before the SearchView is built or while the field shows the hint text. When the
     * overlay is detached, it shows the keyboard, focuses the field, clears it, and re-adds the
     * overlay only when the search item had collapsed before.
     */
    @Override
    public void onClick(View v) {
        if (this.searchView == null) return;
        if (this.searchText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.search_hint)))
            return;
        if (this.searchOverlayView != null && this.searchOverlayView.getParent() == null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            this.searchView.requestFocus();
            this.searchText.setText("");
            if (this.searchCollapsed) {
                this.searchOverlay.addView(this.searchOverlayView);
            }
        }
    }

    /**
     * Keeps up to three recent searches, newest first. Example: with [a, b, c] and the query "d",
     * "c" is dropped and "d" is inserted at the front, giving [d, a, b]. An empty query or one
     * equal to an entry regardless of case is not inserted.
     */
    private boolean addRecentSearch(String query) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // The list is trimmed before the insert check, so the size test on the next line sees at
        // most two entries.
        if (this.recentSearches.size() == 3) {
            this.recentSearches.remove(this.recentSearches.size() - 1);
        }
        if (this.recentSearches.size() < 3 && !containsIgnoreCase(query, this.recentSearches) && !query.isEmpty()) {
            this.recentSearches.add(0, query);
        }
        // Storing the list and running the search happen only once the overlay exists, that is
        // after the search icon has been clicked at least once.
        if (this.searchOverlayView != null) {
            if (this.recentSearches.size() > 0) {
                this.recentSearchCard.setVisibility(View.VISIBLE);
                this.recentSearchListView.setAdapter(this.recentSearchAdapter);
                this.recentSearchListView.setOnItemClickListener(this.recentSearchClickListener);
            } else {
                this.recentSearchCard.setVisibility(View.GONE);
            }
            SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
            try {
                // Written as a hex string made by HexObjectCodec, and committed synchronously on
                // the next step.
                editor.putString("recentsearch", HexObjectCodec.serialize(this.recentSearches));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            editor.commit();
            this.recentSearchAdapter = new RecentSearchAdapter(this, this, this.recentSearches);
            this.recyclerView.setVisibility(View.VISIBLE);
            // Trims the query and restarts loader 0 with it as a place filter. The method always
            // returns true.
            searchByQuery(query);
        }
        return true;
    }

    /**
     * Order matters here. The views, adapter and grid listeners must exist before checkConnection
     * runs at the end, because its answer arrives in onResult, which starts the loaders that touch
     * those views. The screen begins in a loading state with pull-to-refresh disabled until the
     * first non-empty load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timelineview_new);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setPadding(0, 0, 0, 0);
        this.toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(this.toolbar);
        this.actionBar = getSupportActionBar();
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation button returns to the dashboard with FLAG_ACTIVITY_CLEAR_TOP
                // and closes this screen.
                Intent intent = new Intent(TimeLineViewActivity_new.this, DashboardActivityNew.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TimeLineViewActivity_new.this.startActivity(intent);
                TimeLineViewActivity_new.this.finish();
            }
        });
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        this.recyclerView = (FaceRecyclerView) findViewById(R.id.recyclerView);
        this.searchOverlay = (FrameLayout) findViewById(R.id.relative_layout);
        this.timelineAdapter = new TimelineCursorAdapter(this, this, null);
        // The layout manager comes from the layout file, and this cast assumes the recycler is set
        // up with a GridLayoutManager.
        this.layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        this.layoutManager.setSpanSizeLookup(this.spanSizeLookup);
        // The scroll listener is created only once and then attached to the grid.
        if (this.scrollListener == null) {
            this.scrollListener = new RecyclerScrollListener();
        }
        this.recyclerView.addOnScrollListener(this.scrollListener);
        this.recyclerView.setAdapter(this.timelineAdapter);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),
                Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));
        this.titleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        this.loadingText = (TextView) findViewById(R.id.loading_text);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.swipeRefresh.setEnabled(false);
        this.initialLoad = true;
        this.titleProgressBar.setVisibility(View.VISIBLE);
        this.loadingText.setText(getResources().getString(R.string.fetching_files));
        this.loadingText.setVisibility(View.VISIBLE);
        this.preferences = AppPrefs.getPreferences();
        this.username = this.preferences.getString("username", "");
        this.password = this.preferences.getString("encpassword", "");
        // Only a non-empty stored value is decrypted. An empty value stays "".
        if (this.password != null && !this.password.equalsIgnoreCase("")) {
            this.password = AppUtils.decryptPassword(getApplicationContext(), this.password);
        }
        this.dedupSetting = this.preferences.getString("dedup", "no");
        this.bottomProgressLayout = (LinearLayout) findViewById(R.id.bottom_progress_bar);
        this.bottomProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TimeLineViewActivity_new.this, DownloadsListActivity.class);
                TimeLineViewActivity_new.this.startActivity(intent);
            }
        });
        this.progressText = (TextView) findViewById(R.id.progressText);
        this.downloadCancelButton = (ImageView) findViewById(R.id.id_download_cancel);
        // The bottom restore bar is shown when downloads are pending for "0", the same argument
        // used in onResume and restoreCallback.
        if (AppUtils.getPendingDownloadCount(getApplicationContext(), "0") > 0) {
            this.bottomProgressLayout.setVisibility(View.VISIBLE);
        } else {
            this.bottomProgressLayout.setVisibility(View.GONE);
        }
        this.downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status dialog 36 asks the user to confirm cancelling restores. Its confirm
                // button calls dialogConfirmListener.
                TimeLineViewActivity_new.this.showStatusDialog(36);
            }
        });

        // The Facebook SDK is initialized before the CallbackManager and the ShareDialog are
        // created. The callback manager is later fed every activity result in onActivityResult.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        // The login callbacks are registered but do nothing. Share outcomes go to
        // facebookShareCallback instead.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }
            @Override
            public void onError(FacebookException error) {
            }
            @Override
            public void onCancel() {
            }
        });
        this.facebookShare = new ShareDialog(this);
        this.facebookShare.registerCallback(this.callbackManager, this.facebookShareCallback);
        this.canShareLink = ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        this.canShareVideo = ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);
        this.permissionDialog = new Dialog(this);
        // The connection check reports back to onResult with the tag "fromOnCreate", and the first
        // loader and photos task start from there.
        AppUtils.checkConnection(getApplicationContext(), null, 0, this, "fromOnCreate");
    }

    /**
     * A pull-to-refresh only starts a connection check with the tag "fromOnRefresh". onResult does
     * the actual reload.
     */
    @Override
    public void onRefresh() {
        AppUtils.checkConnection(getApplicationContext(), null, 0, this, "fromOnRefresh");
    }

    /**
     * Handles three outcomes. A connected first check starts loader 0 and the photos task. A
     * connected refresh rebuilds the table. Anything else, meaning no connection for either tag,
     * starts loader 1 over the cached rows, and the refresh tag also stops the spinner and shows a
     * no-connection toast. Nothing happens once the activity is finishing.
     */
    @Override
    public void onResult(boolean status, View view, int code, String fromWhom) {
        if (isFinishing()) return;
        if (status && fromWhom.equalsIgnoreCase("fromOnCreate")) {
            // initLoader shows the cached rows at once while the task fetches fresh data in the
            // background.
            getSupportLoaderManager().initLoader(0, null, this);
            this.refreshTask = new TimeLineViewPhotosTask(this, this);
            this.refreshTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        } else if (status && fromWhom.equalsIgnoreCase("fromOnRefresh")) {
            // A pull-to-refresh while a TimeLineViewPhotosTask is still running only stops the spinner.
            // onTimeLineViewPhotosTaskCompleted clears refreshTask, which allows the next refresh.
            if (this.refreshTask == null) {
                this.titleProgressBar.setVisibility(View.VISIBLE);
                this.loadingText.setText(getResources().getString(R.string.fetching_files));
                this.loadingText.setVisibility(View.VISIBLE);
                this.swipeRefresh.setEnabled(false);
                this.swipeRefresh.setRefreshing(true);
                // The places service is stopped and the cached timeline rows are deleted before
                // the adapter loses its cursor. The new TimeLineViewPhotosTask then rebuilds the table
                // from scratch, and onPhotosInstertionIntoDB can enqueue the service again.
                if (AppUtils.isServiceRunning(this, "com.dordero.android.idriveonline.services.GetPlacesJobIntentService")) {
                    stopService(new Intent(this, GetPlacesJobIntentService.class));
                }
                getContentResolver().delete(MyIDriveOnlineProvider.timelineViewInfoUri, null, null);
                this.timelineAdapter.swapCursor(null);
                this.refreshTask = new TimeLineViewPhotosTask(this, this);
                this.refreshTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            } else {
                this.swipeRefresh.setRefreshing(false);
                this.swipeRefresh.setEnabled(true);
            }
        } else {
            // Clearing initialLoad makes the coming onLoadFinished take its normal branch. Loader
            // 1 runs the same unfiltered query as loader 0, and its id matters only for the
            // empty-result message.
            this.initialLoad = false;
            getSupportLoaderManager().initLoader(1, null, this);
            if (fromWhom.equalsIgnoreCase("fromOnRefresh")) {
                this.swipeRefresh.setRefreshing(false);
                this.swipeRefresh.setEnabled(true);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a query on the timeline URI that always requires hasthumbnail='Y' and sorts by
     * capturedate, newest first. The "searchquery" argument picks the filter: "Photos" matches
     * mimetype LIKE %image%, "Videos" matches %video%, any other non-empty text goes into place
     * LIKE, and empty text adds no filter. Each branch also sets the adapter's searchFilter.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        String selection;
        String[] selectionArgs;
        String sortOrder = "capturedate DESC";
        if (args != null) {
            String searchQuery = args.getString("searchquery");
            // "Photos" and "Videos" are the literal strings passed by searchPhotos and
            // searchVideos, not the localized labels.
            if (!searchQuery.isEmpty() && searchQuery.equals("Photos")) {
                this.timelineAdapter.searchFilter = "image";
                selection = "mimetype LIKE?  AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
                selectionArgs = new String[]{"%image%"};
                loader = new CursorLoader(this, MyIDriveOnlineProvider.timelineViewInfoUri, null, selection, selectionArgs, sortOrder);
            } else if (!searchQuery.isEmpty() && searchQuery.equals("Videos")) {
                this.timelineAdapter.searchFilter = "video";
                selection = "mimetype LIKE?  AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
                selectionArgs = new String[]{"%video%"};
                loader = new CursorLoader(this, MyIDriveOnlineProvider.timelineViewInfoUri, null, selection, selectionArgs, sortOrder);
            } else if (!searchQuery.isEmpty() && searchQuery.length() > 0) {
                this.timelineAdapter.searchFilter = searchQuery;
                selection = "place LIKE?  AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
                selectionArgs = new String[]{searchQuery};
                loader = new CursorLoader(this, MyIDriveOnlineProvider.timelineViewInfoUri, null, selection, selectionArgs, sortOrder);
            } else {
                // An empty query, as sent when the search text is cleared, shows the full
                // timeline.
                this.timelineAdapter.searchFilter = "";
                selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
                loader = new CursorLoader(this, MyIDriveOnlineProvider.timelineViewInfoUri, null, selection, null, sortOrder);
            }
        } else {
            this.timelineAdapter.searchFilter = "";
            selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            loader = new CursorLoader(this, MyIDriveOnlineProvider.timelineViewInfoUri, null, selection, null, sortOrder);
        }
        // The new loader is stored in cursorLoader before it is returned.
        this.cursorLoader = loader;
        return this.cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // On the first load after onCreate, an empty cursor leaves the "fetching files" text, the
        // title spinner and the disabled pull-to-refresh as they were. The screen keeps waiting
        // for TimeLineViewPhotosTask instead of reporting no media. Only a non-empty first result
        // enables the menu and refresh.
        boolean fromOnCreate = this.initialLoad;
        boolean enableRefresh = true;
        if (fromOnCreate) {
            this.initialLoad = false;
            if (((Cursor) data).getCount() > 0) {
                this.menuEnabled = true;
                this.loadingText.setText("");
                this.loadingText.setVisibility(View.GONE);
                this.titleProgressBar.setVisibility(View.GONE);
                this.swipeRefresh.setRefreshing(false);
                this.swipeRefresh.setEnabled(true);
                if (!this.searchMode) {
                    invalidateOptionsMenu();
                }
            }
        } else {
            // Picking a category or place sets one of these flags. The first normal load after
            // that clears them and removes the search overlay, so the filtered grid becomes
            // visible.
            if (this.videoSearchMode || this.photoSearchMode || this.locationSearchMode) {
                this.photoSearchMode = false;
                this.videoSearchMode = false;
                this.locationSearchMode = false;
                View v = this.searchOverlayView;
                if (v != null) {
                    this.searchOverlay.removeView(v);
                }
            }
            this.swipeRefresh.setRefreshing(false);
            if (((Cursor) data).getCount() <= 0) {
                // For an empty result, the loader id decides the message. Id 1, the one
                // onResult passes on its no-connection path, shows the no-connection text. Otherwise
                // the text is no_media outside search or no_media_search inside it.
                if (loader.getId() != 1) {
                    if (!this.searchMode) {
                        this.loadingText.setText(getResources().getString(R.string.no_media));
                        this.loadingText.setVisibility(View.VISIBLE);
                        this.titleProgressBar.setVisibility(View.GONE);
                        invalidateOptionsMenu();
                    } else {
                        this.loadingText.setText(getResources().getString(R.string.no_media_search));
                        this.loadingText.setVisibility(View.VISIBLE);
                        this.titleProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    this.loadingText.setText(getResources().getString(R.string.NO_INTERNET_CONNECTION));
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.titleProgressBar.setVisibility(View.GONE);
                }
            } else {
                this.loadingText.setText("");
                this.loadingText.setVisibility(View.GONE);
                this.titleProgressBar.setVisibility(View.GONE);
                if (!this.searchMode) {
                    invalidateOptionsMenu();
                }
            }
            // Refresh stays disabled while items are being selected, or while the grid is scrolled
            // away from its first item. An empty grid counts as at the top.
            if (this.timelineAdapter.getSelectionMode() != UploadColumns.NORMAL_MODE.intValue()
                    || this.recyclerView.getChildAt(0) != null && this.layoutManager.findFirstVisibleItemPosition() != 0) {
                enableRefresh = false;
            }
            // During search, pull-to-refresh is forced off and its spinner stopped.
            if (this.searchMode) {
                this.swipeRefresh.setEnabled(false);
                this.swipeRefresh.setRefreshing(false);
            } else {
                this.swipeRefresh.setEnabled(enableRefresh);
            }
        }
        // The bottom spinner stays while a refresh task is still running.
        if (!this.swipeRefresh.isRefreshing() && this.refreshTask != null) {
            if (this.progressBar.getVisibility() != View.VISIBLE) {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            this.progressBar.setVisibility(View.GONE);
        }
        // The cursor is swapped last, after the text, spinners and refresh state have been set for
        // it.
        this.timelineAdapter.swapCursor((Cursor) data);
    }

    /**
     * Builds the multi-select menu from two settings. A "configtype" of "private" and a dedup
     * setting of "yes" choose one of four menu resources. onCreateActionMode reads configType once
     * and onPrepareActionMode reuses it.
     */
    private class TimelineActionModeCallback implements ActionMode.Callback {
        String configType = "";

        TimelineActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // configType is read only here, when the action mode starts.
            this.configType = AppPrefs.getPreferences().getString("configtype", "");
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            MenuInflater inflater = TimeLineViewActivity_new.this.getMenuInflater();
            if (this.configType.equalsIgnoreCase("private")) {
                if (TimeLineViewActivity_new.this.dedupSetting.equalsIgnoreCase("yes")) {
                    inflater.inflate(R.menu.timeline_edit_mode_private_dedup, menu);
                } else {
                    inflater.inflate(R.menu.timeline_edit_mode_private, menu);
                }
            } else if (TimeLineViewActivity_new.this.dedupSetting.equalsIgnoreCase("yes")) {
                inflater.inflate(R.menu.timeline_edit_mode_dedup, menu);
            } else {
                inflater.inflate(R.menu.timeline_edit_mode, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Every invalidate clears the menu and inflates it again, then sets the title to the
            // selection count. Example: three selected items give the title "3 " followed by the
            // "selected" string.
            menu.clear();
            mode.setTitle(TimeLineViewActivity_new.this.getResources().getString(R.string.MESG_SELECT_ITEM));
            MenuInflater inflater = TimeLineViewActivity_new.this.getMenuInflater();
            if (this.configType.equalsIgnoreCase("private")) {
                if (TimeLineViewActivity_new.this.dedupSetting.equalsIgnoreCase("yes")) {
                    inflater.inflate(R.menu.timeline_edit_mode_private_dedup, menu);
                } else {
                    inflater.inflate(R.menu.timeline_edit_mode_private, menu);
                }
            } else if (TimeLineViewActivity_new.this.dedupSetting.equalsIgnoreCase("yes")) {
                inflater.inflate(R.menu.timeline_edit_mode_dedup, menu);
            } else {
                inflater.inflate(R.menu.timeline_edit_mode, menu);
            }
            if (TimeLineViewActivity_new.this.timelineAdapter.selectedItems.size() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                mode.setTitle(TimeLineViewActivity_new.this.timelineAdapter.selectedItems.size() + " "
                        + TimeLineViewActivity_new.this.getResources().getString(R.string.selected));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // The three resume flags are cleared on every click, so a flag left from an earlier
            // action cannot resume the wrong action after a trusted-device result.
            TimeLineViewActivity_new.this.restoreRequested = false;
            TimeLineViewActivity_new.this.shareRequested = false;
            TimeLineViewActivity_new.this.deleteRequested = false;
            SharedPreferences appPermission = TimeLineViewActivity_new.this.getSharedPreferences("IDrivePremissionFile", 0);
            // The stored value wins, and the current field is only the default when the preference
            // is missing.
            TimeLineViewActivity_new.this.neverAskAgain = appPermission.getBoolean("isNeverAskAgain", TimeLineViewActivity_new.this.neverAskAgain);
            int itemId = menuItem.getItemId();
            // Delete needs a network and a non-empty selection. On a trusted device the
            // confirmation appears at once. Otherwise deleteRequested is set only when the OTP
            // reply says the device is not authorized, just before TrustedDeviceActivity opens
            // under 3023.
            if (itemId == R.id.id_delete) {
                if (AppUtils.isNetworkAvailable(TimeLineViewActivity_new.this.getApplicationContext())) {
                    if (TimeLineViewActivity_new.this.timelineAdapter.selectedItems != null
                            && TimeLineViewActivity_new.this.timelineAdapter.selectedItems.size() > 0) {
                        boolean isThisDeviceIPTrusted = AppPrefs.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
                        if (!isThisDeviceIPTrusted) {
                            AppUtils.sendTrustedDeviceOtp(TimeLineViewActivity_new.this, false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                                @Override
                                public void onSendTrustedDeviceOTPTaskCompleted(boolean isAuthorizedDevice) {
                                    if (!isAuthorizedDevice) {
                                        TimeLineViewActivity_new.this.deleteRequested = true;
                                        Intent intent = new Intent(TimeLineViewActivity_new.this, TrustedDeviceActivity.class);
                                        TimeLineViewActivity_new.this.startActivityForResult(intent, 3023);
                                    }
                                }
                            });
                        } else {
                            TimeLineViewActivity_new.this.showDeleteConfirmation();
                        }
                    } else {
                        AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                    }
                } else {
                    Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(),
                            AppUtils.getNoNetworkMessage(TimeLineViewActivity_new.this.getApplicationContext()), Toast.LENGTH_SHORT).show();
                    // Without a network the selection ends. On the other delete paths it stays
                    // until showDeleteConfirmation ends it.
                    TimeLineViewActivity_new.this.resetSelectionMode();
                }
                return true;
            } else if (itemId == R.id.id_restore) {
                if (AppUtils.isNetworkAvailable(TimeLineViewActivity_new.this.getApplicationContext())) {
                    // An empty selection shows an alert and returns while keeping the action mode
                    // open.
                    if (TimeLineViewActivity_new.this.timelineAdapter.selectedItems == null
                            || TimeLineViewActivity_new.this.timelineAdapter.selectedItems.size() <= 0) {
                        AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                        return true;
                    }
                    // Without the storage permission category, all-files access is requested under
                    // 67876565, and onActivityResult calls startDownload when that code comes back
                    // with the permission granted.
                    if (!PermissionChecker.INSTANCE.checkCategoryArray(TimeLineViewActivity_new.this, PermissionType.MANAGE_STORAGE)) {
                        PermissionUtils.requestAllFilesAccess(TimeLineViewActivity_new.this, 67876565);
                    } else {
                        TimeLineViewActivity_new.this.startDownload();
                    }
                } else {
                    Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(),
                            AppUtils.getNoNetworkMessage(TimeLineViewActivity_new.this.getApplicationContext()), Toast.LENGTH_SHORT).show();
                }
                // On a trusted device, startDownload has already read the selection synchronously
                // through loadRestoreItems before this reset ends the action mode.
                TimeLineViewActivity_new.this.resetSelectionMode();
                return true;
            } else if (itemId == R.id.id_share) {
                if (AppUtils.isNetworkAvailable(TimeLineViewActivity_new.this.getApplicationContext())) {
                    if (TimeLineViewActivity_new.this.timelineAdapter.selectedItems == null
                            || TimeLineViewActivity_new.this.timelineAdapter.selectedItems.size() <= 0) {
                        AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
                        return true;
                    }
                    // collectSelectedForShare reads the selected rows from the cursor before the
                    // reset on the next steps.
                    TimeLineViewActivity_new.this.collectSelectedForShare();
                } else {
                    Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(),
                            AppUtils.getNoNetworkMessage(TimeLineViewActivity_new.this.getApplicationContext()), Toast.LENGTH_SHORT).show();
                }
                TimeLineViewActivity_new.this.resetSelectionMode();
                return true;
            }
            // Returns false for menu items that are not handled here.
            return false;
        }

        /**
         * Returns the adapter to normal mode and redraws it. The selection map is not cleared
         * here; startSelectionMode clears it when the next selection begins.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            TimeLineViewActivity_new.this.selectionMode = null;
            TimeLineViewActivity_new.this.timelineAdapter.setSelectionMode(UploadColumns.NORMAL_MODE);
            TimeLineViewActivity_new.this.timelineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when DeleteFilesTask finishes. Nothing else happens when the activity is finishing or
     * the result is null, but progress dialog 4 is always dismissed. SUCCESS cleans up every
     * deleted path and reloads. A non-empty failure string is matched against known server
     * messages, and an empty string gives a generic error toast.
     */
    ShareResultCallback deleteResultCallback = new ShareResultCallback() {
        @Override
        public void onSharedItems(String status, ArrayList<String> data, String deviceId, boolean flag) {
            String result = TimeLineViewActivity_new.this.deleteTask.getResult();
            if (!TimeLineViewActivity_new.this.isFinishing() && result != null) {
                SharedPreferences appPreference = AppPrefs.getPreferences();
                SharedPreferences.Editor editor = appPreference.edit();
                String deduplicateEnabled = appPreference.getString("dedup", "no");
                Toast delToast;
                if (result.equalsIgnoreCase("SUCCESS")) {
                    // Folder details are fetched again after a successful delete.
                    new FolderDetailsTask(TimeLineViewActivity_new.this.getApplicationContext())
                            .executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
                    for (String item : data) {
                        // With dedup "yes", the row must also match the server device id. Example:
                        // "/a.jpg" on device "7" gives sourcepath = '/a.jpg' AND
                        // device_id_byserver='7'.
                        String where = "sourcepath = " + DatabaseUtils.sqlEscapeString(item);
                        if (deduplicateEnabled.equalsIgnoreCase("yes")) {
                            where = where + " AND device_id_byserver="
                                    + DatabaseUtils.sqlEscapeString(deviceId);
                        }
                        TimeLineViewActivity_new.this.getContentResolver().delete(
                                MyIDriveOnlineProvider.timelineViewInfoUri, where, null);
                        String dataToUpload = deduplicateEnabled.equalsIgnoreCase("yes") ? AppUtils.toDedupPath(item) : item;
                        String folderPath = "/";
                        // Splits the deleted path into a folder and a file name. Example:
                        // "/Photos/trip/a.jpg" gives fileName "a.jpg" and folderPath
                        // "/Photos/trip". "/a.jpg" has an empty parent, so folderPath stays "/". A
                        // trailing slash is removed first, so "/Photos/trip/" gives "trip" inside
                        // "/Photos".
                        String itemPath = item;
                        if (itemPath.endsWith("/")) {
                            itemPath = itemPath.substring(0, itemPath.lastIndexOf("/"));
                        }
                        int fileSeperatorIndex = itemPath.lastIndexOf("/");
                        String fileName = itemPath.substring(fileSeperatorIndex + 1);
                        String parentPath = itemPath.substring(0, fileSeperatorIndex);
                        if (!parentPath.equalsIgnoreCase("")) {
                            folderPath = parentPath;
                        }
                        UtilityWorkManager.deleteGalleryEntry(TimeLineViewActivity_new.this, dataToUpload, fileName);
                        AppUtils.removeDownloadedFile(TimeLineViewActivity_new.this.getApplicationContext(),
                                folderPath, fileName, "0");
                        OfflineStore.removeFromOffline(TimeLineViewActivity_new.this.getApplicationContext(),
                                folderPath, fileName, "0");
                        AppUtils.removeCachedThumbnail(TimeLineViewActivity_new.this.getApplicationContext(),
                                folderPath, fileName);
                        AppUtils.removeFileRecord(folderPath, fileName, TimeLineViewActivity_new.this.getApplicationContext(), "0");
                        AppUtils.removeRecentEntry(TimeLineViewActivity_new.this.getApplicationContext(), folderPath, fileName);
                        // After a delete, an "isquotafull" value of "true" is changed to "false".
                        String quotaStatus = appPreference.getString("isquotafull", "true");
                        if (quotaStatus.equalsIgnoreCase("true")) {
                            editor.putString("isquotafull", "false");
                            editor.commit();
                        }
                        // A failure to remove the local copy is printed, and the loop goes on with
                        // the next path.
                        try {
                            AppUtils.removeLocalCopy(TimeLineViewActivity_new.this.getApplicationContext(), itemPath);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Loader 0 restarts with no arguments, which shows the unfiltered timeline.
                    TimeLineViewActivity_new.this.getSupportLoaderManager()
                            .restartLoader(0, null, TimeLineViewActivity_new.this);
                    // The toast is plural only when more than one path was deleted.
                    if (data.size() > 1) {
                        delToast = Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(),
                                R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT);
                    } else {
                        delToast = Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(),
                                R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
                    }
                    delToast.show();
                } else if (!result.equals("")) {
                    // The checks run in order and the first match wins. The password, cancelled,
                    // blocked, not-configured and authentication messages all delete local data
                    // and log out with the matching text.
                    if (result.toLowerCase().contains("invalid username or password")
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                                "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() :: " + result);
                        AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                        AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (result.equalsIgnoreCase(
                            TimeLineViewActivity_new.this.getApplicationContext()
                                    .getResources().getString(R.string.cancelled_account))) {
                        AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                                "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 1:: " + result);
                        AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                        AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.try_to_access_cancelled_account));
                    } else if (result.contains("ACCOUNT IS BLOCKED")) {
                        AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                                "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 2:: " + result);
                        AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                        AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.account_blocked));
                    } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                                "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 3:: " + result);
                        AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                        AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.accountnotyetconfigured));
                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                                "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 4:: " + result);
                        AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                        AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        // Maintenance shows an info alert and keeps the session.
                        AppUtils.showInfoAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                                TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else {
                        // The connection-error string is shown as an alert, and any other message
                        // as a short toast.
                        if (result.equalsIgnoreCase(TimeLineViewActivity_new.this.getResources().getString(R.string.server_error_connection_msg))) {
                            AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                                    TimeLineViewActivity_new.this.getResources().getString(R.string.server_error_connection_msg));
                        } else {
                            delToast = Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(), result, Toast.LENGTH_SHORT);
                            delToast.show();
                        }
                    }
                } else {
                    delToast = Toast.makeText(TimeLineViewActivity_new.this.getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT);
                    delToast.show();
                }
            }
            // The deletion dialog is dismissed on every path, including when the activity is
            // finishing or the result is null.
            TimeLineViewActivity_new.this.dismissProgressDialog(4);
        }
    };

    /**
     * Called as photo rows land in the table. The places service is queued only when it is not
     * already running. Outside search, loader 0 restarts so the grid grows as rows arrive, and the
     * menu is enabled.
     */
    @Override
    public void onPhotosInstertionIntoDB() {
        if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.idriveonline.services.GetPlacesJobIntentService")) {
            Intent getPlacesService = new Intent(getApplicationContext(), GetPlacesJobIntentService.class);
            GetPlacesJobIntentService.enqueueWork(getApplicationContext(), getPlacesService, 99006);
        }
        if (!this.searchMode) {
            this.menuEnabled = true;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * The message switches to the plural text when more than one item is selected. OK calls
     * deleteSelectedItems, which still reads the adapter's selection map after this method ends
     * the action mode, because ending it does not clear the map.
     */
    private void showDeleteConfirmation() {
        SharedPreferences sp = AppPrefs.getPreferences();
        sp.getBoolean("socialNetwork", false);
        sp.getBoolean("isssosignin", false);
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        if (this.timelineAdapter.selectedItems.size() > 1) {
            alertBox.setMessage(getResources().getString(R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON));
        } else {
            alertBox.setMessage(getResources().getString(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE));
        }

        alertBox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimeLineViewActivity_new.this.deleteSelectedItems();
            }
        });

        alertBox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertBox.create();
        dialog.show();
        // The dialog buttons exist only after show, so their caps style is changed afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        // The action mode ends as soon as the dialog appears, before the user answers.
        resetSelectionMode();
    }

    /**
     * The submit and change handlers run the same steps. The overlay is removed once any text is
     * present and re-added when the field is empty and search has not collapsed. The localized
     * photo and video labels run media searches. Otherwise, unless a place was picked, the grid is
     * hidden and matching place suggestions appear, except once after a pager return, when the
     * query runs directly.
     */
    private class TimelineSearchListener implements SearchView.OnQueryTextListener {
        /**
         * Example: submitting "Pa" with no place picked hides the grid and lists every place name
         * that starts with "pa", ignoring case.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            TimeLineViewActivity_new.this.recyclerView.setVisibility(View.VISIBLE);
            TimeLineViewActivity_new.this.swipeRefresh.setEnabled(false);
            TimeLineViewActivity_new.this.swipeRefresh.setRefreshing(false);
            String searchText = TimeLineViewActivity_new.this.searchText.getText().toString();
            if (query.length() > 0 || searchText.length() > 0) {
                TimeLineViewActivity_new.this.searchOverlay.removeView(TimeLineViewActivity_new.this.searchOverlayView);
            } else if (TimeLineViewActivity_new.this.searchOverlayView != null
                    && TimeLineViewActivity_new.this.searchOverlayView.getParent() == null
                    && !TimeLineViewActivity_new.this.searchCollapsed) {
                TimeLineViewActivity_new.this.searchOverlay.addView(TimeLineViewActivity_new.this.searchOverlayView);
            }
            if (searchText.equalsIgnoreCase(TimeLineViewActivity_new.this.getResources().getString(R.string.photo_search))) {
                TimeLineViewActivity_new.this.searchPhotos();
                return false;
            }
            if (searchText.equalsIgnoreCase(TimeLineViewActivity_new.this.getResources().getString(R.string.video_search))) {
                TimeLineViewActivity_new.this.searchVideos();
                return false;
            }
            if (!TimeLineViewActivity_new.this.locationSearchMode) {
                if (!TimeLineViewActivity_new.this.fromTimelinePager) {
                    TimeLineViewActivity_new.this.recyclerView.setVisibility(View.GONE);
                    TimeLineViewActivity_new.this.updateSuggestions(query);
                    return false;
                }
                TimeLineViewActivity_new.this.fromTimelinePager = false;
                TimeLineViewActivity_new.this.recyclerView.setVisibility(View.VISIBLE);
            }
            TimeLineViewActivity_new.this.searchByQuery(query);
            return false;
        }

        /**
         * Runs on every text change, so setPhotosSearch, setVideosSearch and setLocationSearch,
         * which set the field text, start their searches through this path.
         */
        @Override
        public boolean onQueryTextChange(String newQueryText) {
            TimeLineViewActivity_new.this.recyclerView.setVisibility(View.VISIBLE);
            TimeLineViewActivity_new.this.swipeRefresh.setEnabled(false);
            TimeLineViewActivity_new.this.swipeRefresh.setRefreshing(false);
            String searchText = TimeLineViewActivity_new.this.searchText.getText().toString();
            if (newQueryText.length() > 0 || searchText.length() > 0) {
                TimeLineViewActivity_new.this.searchOverlay.removeView(TimeLineViewActivity_new.this.searchOverlayView);
            } else if (TimeLineViewActivity_new.this.searchOverlayView != null
                    && TimeLineViewActivity_new.this.searchOverlayView.getParent() == null
                    && !TimeLineViewActivity_new.this.searchCollapsed) {
                TimeLineViewActivity_new.this.searchOverlay.addView(TimeLineViewActivity_new.this.searchOverlayView);
            }
            if (searchText.equalsIgnoreCase(TimeLineViewActivity_new.this.getResources().getString(R.string.photo_search))) {
                TimeLineViewActivity_new.this.searchPhotos();
                return false;
            }
            if (searchText.equalsIgnoreCase(TimeLineViewActivity_new.this.getResources().getString(R.string.video_search))) {
                TimeLineViewActivity_new.this.searchVideos();
                return false;
            }
            if (!TimeLineViewActivity_new.this.locationSearchMode) {
                if (!TimeLineViewActivity_new.this.fromTimelinePager) {
                    TimeLineViewActivity_new.this.recyclerView.setVisibility(View.GONE);
                    TimeLineViewActivity_new.this.updateSuggestions(newQueryText);
                    return false;
                }
                TimeLineViewActivity_new.this.fromTimelinePager = false;
                TimeLineViewActivity_new.this.recyclerView.setVisibility(View.VISIBLE);
            }
            TimeLineViewActivity_new.this.searchByQuery(newQueryText);
            return false;
        }
    }

    /**
     * Turns pull-to-refresh back on and ends any action mode. Ending it calls onDestroyActionMode,
     * which puts the adapter back in normal mode.
     */
    private void resetSelectionMode() {
        this.swipeRefresh.setEnabled(true);
        ActionMode mode = this.selectionMode;
        if (mode != null) {
            mode.finish();
        }
    }

    /**
     * Each share choice records its kind in shareType and starts its own flow. Copy link and wall
     * post both run ShareLinkTask with empty view and password values, a tweet goes through
     * Twitter authorization, and a normal share opens the export dialog.
     */
    ShareListener shareListener = new ShareListener() {
        @Override
        public void onCopyPublicLink() {
            TimeLineViewActivity_new.this.shareType = ShareMethod.COPY_PUBLIC_LINK;
            TimeLineViewActivity_new.this.startFacebookShare("", "");
        }

        @Override
        public void onPostOnWall() {
            TimeLineViewActivity_new.this.shareType = ShareMethod.POST_ON_WALL;
            TimeLineViewActivity_new.this.startFacebookShare("", "");
        }

        @Override
        public void onTweet() {
            TimeLineViewActivity_new.this.shareType = ShareMethod.TWEET;
            TimeLineViewActivity_new.this.startTwitterLogin();
        }

        @Override
        public void onNormalShare() {
            TimeLineViewActivity_new.this.shareType = ShareMethod.NORMAL_SHARE;
            TimeLineViewActivity_new.this.openExportShare("NO", "");
        }

        // The sequence " \n" is replaced by a single space. Text that is blank after trimming
        // closes the posting dialog and sends nothing.
        @Override
        public void onTweetTextEntered(String text) {
            TimeLineViewActivity_new.this.tweetText = text.replace(" \n", " ");
            TimeLineViewActivity_new.this.dismissTwitterPostingDialog();
            if (TimeLineViewActivity_new.this.tweetText.trim().length() > 0) {
                TimeLineViewActivity_new.this.showStatusDialog(12);
                TimeLineViewActivity_new.this.tweetTask = new TweetTask(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.tweetFinishedListener);
                TimeLineViewActivity_new.this.tweetTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{TimeLineViewActivity_new.this.tweetText});
            }
        }

        // Reports the result of shareEmailTask. SUCCESS builds the share email with the returned
        // share id as its link text. Password and authentication failures delete local data and
        // log out. "INVALID SERVER ADDRESS" and an empty message show nothing, and other messages
        // become an alert.
        @Override
        public void onShareLinkCompleted(String[] canViewPasswordText, int totalCount, boolean isFolderPresent, boolean isFilePresent) {
            if (TimeLineViewActivity_new.this.isFinishing()) return;
            TimeLineViewActivity_new.this.dismissProcessingDialog();
            String errorDesc = TimeLineViewActivity_new.this.shareEmailTask.getResultMessage();
            if (errorDesc.equalsIgnoreCase("SUCCESS")) {
                String publicUrl = TimeLineViewActivity_new.this.shareEmailTask.getShareId();
                TimeLineViewActivity_new.this.shareItems(TimeLineViewActivity_new.this, publicUrl, totalCount, isFolderPresent, isFilePresent);
            } else if (!errorDesc.toLowerCase(Locale.getDefault()).contains("invalid username or password")
                    && !errorDesc.equalsIgnoreCase("INVALID PASSWORD")) {
                if (errorDesc.contains("INVALID SERVER ADDRESS")) {
                } else if (errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
                    String ks2 = "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 6:: " + errorDesc;
                    AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(), ks2);
                    AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                    AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.accountnotyetconfigured));
                } else if (errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(),
                            "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 7:: " + errorDesc);
                    AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                    AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showInfoAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (errorDesc.equalsIgnoreCase(
                        TimeLineViewActivity_new.this.getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.server_error_connection_msg));
                } else if (!errorDesc.equalsIgnoreCase("")) {
                    AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(), errorDesc);
                }
            } else {
                String ks = "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onTaskMultipleDeleteCompleted() 5:: " + errorDesc;
                AppLogger.log(TimeLineViewActivity_new.this.getApplicationContext(), ks);
                AppUtils.deleteAllData(TimeLineViewActivity_new.this.getApplicationContext());
                AppUtils.logoutWithMessage(TimeLineViewActivity_new.this.getApplicationContext(),
                        TimeLineViewActivity_new.this.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            }
        }
    };

    /**
     * Builds a count phrase from the item kinds. Example: 3 items with both folders and files give
     * "3 " plus the files_folders string. A single folder gives the folder_small string. A count
     * of 0 leaves the phrase empty. The subject uses the first and last name, or the username when
     * both are empty.
     */
    private void shareItems(Context mycontext, String message, int count, boolean isFolder, boolean isFile) {
        String shareInfo = "";
        if (isFolder && isFile) {
            shareInfo = count + " " + mycontext.getResources().getString(R.string.files_folders);
        } else if (isFolder && count == 1) {
            shareInfo = count + " " + mycontext.getResources().getString(R.string.folder_small);
        } else if (isFolder && count > 1) {
            shareInfo = count + " " + mycontext.getResources().getString(R.string.folders_small);
        } else if (isFile && count == 1) {
            shareInfo = count + " " + mycontext.getResources().getString(R.string.file_small);
        } else if (isFile && count > 1) {
            shareInfo = count + " " + mycontext.getResources().getString(R.string.files_small);
        }

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        SharedPreferences appPreference = AppPrefs.getPreferences();
        String firstName = appPreference.getString("firstname", "");
        String lastName = appPreference.getString("lastname", "");
        if (firstName.equalsIgnoreCase("") && lastName.equalsIgnoreCase("")) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    appPreference.getString("username", "") + " " + mycontext.getResources().getString(R.string.share_email_subject_content1)
                            + " " + shareInfo + " " + mycontext.getResources().getString(R.string.share_email_subject_content2));
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    firstName + " " + lastName + " " + mycontext.getResources().getString(R.string.share_email_subject_content1)
                            + " " + shareInfo + " " + mycontext.getResources().getString(R.string.share_email_subject_content2));
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                mycontext.getResources().getString(R.string.share_email_body_content) + "\n\n"
                        + mycontext.getResources().getString(R.string.share_email_body_content1) + " " + shareInfo
                        + " " + mycontext.getResources().getString(R.string.share_email_body_content2) + "\n" + message);
        // Apps listed here are left out of the chooser.
        ArrayList<ComponentName> myAppShareIntents = new ArrayList<>();
        // Lists every activity that handles a text/plain send, and collects the ones to hide from
        // the chooser.
        for (ResolveInfo info : mycontext.getPackageManager().queryIntentActivities(emailIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Apps whose package name contains any of these substrings are excluded, including
            // this app's own package prefix.
            if (packageName.contains("com.dordero.android")
                    || packageName.contains("com.idrive.photos.android")
                    || packageName.contains("facebook")
                    || packageName.contains("twitter")
                    || packageName.contains("bluetooth")
                    || packageName.contains("dropbox")
                    || packageName.contains("instagram")
                    || packageName.contains("vlc")
                    || packageName.contains("skype")
                    || packageName.contains("org.chromium.arc.intent_helper")
                    || packageName.contains("com.brave.browser")
                    || packageName.contains("com.chrome.beta")
                    || packageName.contains("com.android.chrome")
                    || packageName.contains("com.microsoft.emmx")
                    || packageName.contains("org.mozilla.firefox")
                    || packageName.contains("com.opera")) {
                myAppShareIntents.add(new ComponentName(packageName, info.activityInfo.name));
            }
        }
        final Intent chooserIntent = Intent.createChooser(emailIntent, mycontext.getResources().getText(R.string.share_with));
        chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                myAppShareIntents.toArray(new Parcelable[0]));
        // The chooser is started on this activity, whatever context was passed in.
        startActivity(chooserIntent);
    }

    /**
     * Posts message 0 to tweetHandler after a delay, in milliseconds, taken from
     * ShareLinkTask.taskCount. The handler then shows status dialog 3 and starts a link share
     * task.
     */
    public void scheduleTweetRetry() {
        this.tweetHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
    }

    /**
     * Only a successful share gives the user feedback, as a toast. Errors and cancels are only
     * logged.
     */
    private FacebookCallback<Sharer.Result> facebookShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result postResponse) {
            Log.d("sharecallback FbExc", "dialog got canceled");
            Toast.makeText(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(FacebookException error) {
            Log.d("sharecallback FbExc", "dialog got canceled");
        }
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }
    };

    TwitterAuthDialog.TwitterLoginListener twitterLoginListener = new TwitterAuthDialog.TwitterLoginListener() {
        @Override
        public void onTwitterLoginResult(Integer responseCode) {
            TimeLineViewActivity_new.this.dismissTwitterAuthDialog();
            // Only AUTH_SUCCESS schedules the share retry. Any other result, or null, just
            // closes the auth dialog.
            if (responseCode != null && responseCode.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
                TimeLineViewActivity_new.this.scheduleTweetRetry();
            }
        }
    };

    /**
     * Dismisses the tweeting dialog and then acts on the result. A null result does nothing.
     * "Authenticate" starts Twitter login again. "retweet" quotes the rejected text back to the
     * user. Other messages are shown as they are when a network is available, and the no-network
     * message is shown otherwise.
     */
    TweetTask.TweetFinishedListener tweetFinishedListener = new TweetTask.TweetFinishedListener() {
        @Override
        public void onTweetFinished() {
            TimeLineViewActivity_new.this.dismissProgressDialog(12);
            String twitShare = TimeLineViewActivity_new.this.tweetTask.getResult();
            if (twitShare != null) {
                if (twitShare.equalsIgnoreCase("SUCCESS")) {
                    AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.SUCCESS_TWEET));
                } else if (twitShare.equalsIgnoreCase("Authenticate")) {
                    TimeLineViewActivity_new.this.startTwitterLogin();
                } else if (twitShare.equalsIgnoreCase("retweet")) {
                    AppUtils.showInfoAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                            TimeLineViewActivity_new.this.getResources().getString(R.string.THE_TWEET)
                                    + TimeLineViewActivity_new.this.tweetText
                                    + TimeLineViewActivity_new.this.getResources().getString(R.string.CAN_NOT_SENT));
                } else if (AppUtils.isNetworkAvailable(TimeLineViewActivity_new.this.getApplicationContext())) {
                    AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(), twitShare);
                } else {
                    AppUtils.showAlert(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.getApplicationContext(),
                            AppUtils.getNoNetworkMessage(TimeLineViewActivity_new.this.getApplicationContext()));
                }
            }
        }
    };

    /**
     * Closes the checking dialog and opens the auth dialog with the received URL.
     */
    TwitterAuthTask.AuthUrlListener authUrlListener = new TwitterAuthTask.AuthUrlListener() {
        @Override
        public void onAuthUrlReceived(String url) {
            TimeLineViewActivity_new.this.dismissProgressDialog(13);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            TimeLineViewActivity_new.this.showTwitterAuthDialog(bundle);
        }
    };

    /**
     * Created with the looper of the thread that builds the activity. Each message shows status
     * dialog 3 and starts a ShareLinkTask with empty view and password values, and returns true to
     * mark the message as handled.
     */
    Handler tweetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            TimeLineViewActivity_new.this.showStatusDialog(3);
            TimeLineViewActivity_new.this.shareTask = new ShareLinkTask(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.shareListener, true);
            TimeLineViewActivity_new.this.shareTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{"", ""});
            return true;
        }
    });

    /**
     * A linear scan that compares each element with str, ignoring case. Example: "paris" matches
     * an entry "Paris".
     */
    public boolean containsIgnoreCase(String str, ArrayList<String> al) {
        for (String s : al) {
            if (s.equalsIgnoreCase(str)) return true;
        }
        return false;
    }

    /**
     * Runs when RestoreMediaTask reports its result. The fetching dialog is closed first, then a
     * SUCCESS result schedules the queued downloads.
     */
    UrlListener restoreCallback = new UrlListener() {
        @Override
        public void onCompleted(String url) {
            if (TimeLineViewActivity_new.this.isFinishing()) return;
            try {
                TimeLineViewActivity_new.this.dismissProgressDialog(35);
                // On "SUCCESS" the queued downloads are scheduled and the bottom bar is updated. Any
                // failure leaves it as it was. Exceptions are swallowed so a closing screen cannot
                // crash here.
                if (url != null && url.equalsIgnoreCase("SUCCESS")) {
                    UtilityWorkManager.scheduleDownloads(TimeLineViewActivity_new.this.getApplicationContext());
                    if (AppUtils.getPendingDownloadCount(TimeLineViewActivity_new.this.getApplicationContext(), "0") > 0) {
                        TimeLineViewActivity_new.this.bottomProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        TimeLineViewActivity_new.this.bottomProgressLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Both storage choices store a download path ending in "/Idrive_download", record "int" or
     * "ext", and then start the restore. The external choice falls back to the internal public
     * Downloads directory and records "int" when the mounted directory cannot be resolved.
     */
    DialogHost dialogHost = new DialogHost() {
        @Override
        public void onInternalMemorySelected() {
            File fsd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Context context = TimeLineViewActivity_new.this;
            SharedPreferences sp = context.getSharedPreferences(AppUtils.getPreferenceFileName(context.getApplicationContext()), 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("downloadpath", fsd.getAbsolutePath() + "/Idrive_download");
            editor.putString("intextmemory", "int");
            editor.commit();
            TimeLineViewActivity_new.this.beginRestore();
        }

        @Override
        public void onExternalMemorySelected() {
            String sd = "";
            try {
                StorageUtils.refresh();
                if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    sd = StorageUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                }
            } catch (StorageException e2) {
                e2.printStackTrace();
            }
            Context context = TimeLineViewActivity_new.this;
            SharedPreferences sp = context.getSharedPreferences(AppUtils.getPreferenceFileName(context.getApplicationContext()), 0);
            SharedPreferences.Editor editor = sp.edit();
            if (!sd.equals("")) {
                editor.putString("downloadpath", sd + "/Idrive_download");
                editor.putString("intextmemory", "ext");
            } else {
                File fsd2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                editor.putString("downloadpath", fsd2.getAbsolutePath() + "/Idrive_download");
                editor.putString("intextmemory", "int");
            }
            editor.commit();
            TimeLineViewActivity_new.this.beginRestore();
        }
    };

    /**
     * Closes the Twitter posting dialog if one is attached under its tag. Exceptions during
     * dismissal are swallowed.
     */
    void dismissTwitterPostingDialog() {
        try {
            FragmentManager frag = getSupportFragmentManager();
            DialogFragment processingDialog = (DialogFragment) frag.findFragmentByTag("twitterpostingdialog");
            if (processingDialog != null) {
                processingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the Twitter auth dialog by its tag. It is called before the login result is acted on.
     */
    private void dismissTwitterAuthDialog() {
        try {
            FragmentManager frag = getSupportFragmentManager();
            DialogFragment processingDialog = (DialogFragment) frag.findFragmentByTag("twitterauthdialog");
            if (processingDialog != null) {
                processingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the share-target dialog before the chosen target is used.
     */
    private void dismissExportDialog() {
        try {
            FragmentManager frag = getSupportFragmentManager();
            DialogFragment exportDialog = (DialogFragment) frag.findFragmentByTag("exportdialog");
            if (exportDialog != null) {
                exportDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starting a restore means building the restore list from the current selection.
     */
    private void beginRestore() {
        loadRestoreItems();
    }

    /**
     * The selection keys are grid positions in the current cursor. A position the cursor cannot
     * reach is skipped. Example: keys {2, 5} with a 4-row cursor add only row 2. Columns are
     * renamed for the task, such as sourcepath to "filepath" and lastmodifieddate to "lmd". With
     * an empty list no dialog or task starts, but the selection still ends.
     */
    public void loadRestoreItems() {
        Set<Integer> myKeys = this.timelineAdapter.selectedItems.keySet();
        Cursor cursor = this.timelineAdapter.getCursor();
        ArrayList<HashMap<String, String>> restoreList = new ArrayList<>();
        for (Integer key : myKeys) {
            if (cursor.moveToPosition(key)) {
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                String sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
                String lastModified = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                String version = cursor.getString(cursor.getColumnIndex("version"));
                String parentPath = cursor.getString(cursor.getColumnIndex("fileparentpath"));
                String size = cursor.getString(cursor.getColumnIndex("size"));
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                String deviceName = cursor.getString(cursor.getColumnIndex("devicename"));
                String chk = cursor.getString(cursor.getColumnIndex("chk"));
                HashMap<String, String> map = new HashMap<>();
                map.put("filename", fileName);
                map.put("filepath", sourcePath);
                map.put("lmd", lastModified);
                map.put("version", version);
                map.put("parentpath", parentPath);
                map.put("size", size);
                map.put("device_id", deviceId);
                map.put("device_name", deviceName);
                map.put("chk", chk);
                restoreList.add(map);
            }
        }
        if (restoreList.size() > 0) {
            showStatusDialog(35);
            this.restoreTask = new RestoreMediaTask(this, this.restoreCallback, restoreList);
            // This task runs with execute rather than the shared BackgroundTask executor used
            // elsewhere here.
            this.restoreTask.execute(new String[0]);
        }
        resetSelectionMode();
    }

    /**
     * Updates the bottom bar from the download counters on each broadcast. A downloaded count of 0
     * is shown as 1. Example: 10 total and 0 done reads restoring_file + "1" + of + "10" + dots.
     * When no total remains, the bar is hidden and both counters are reset to 0.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.getTotalDownloadCount(context) > 0) {
                    TimeLineViewActivity_new.this.bottomProgressLayout.setVisibility(View.VISIBLE);
                    int totalfiles = AppUtils.getTotalDownloadCount(context);
                    int filesDownloaded = AppUtils.getDownloadedCount(context);
                    if (filesDownloaded == 0) filesDownloaded = 1;
                    if (totalfiles == 0) {
                        TimeLineViewActivity_new.this.progressText.setText(
                                TimeLineViewActivity_new.this.getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        TimeLineViewActivity_new.this.progressText.setText(
                                TimeLineViewActivity_new.this.getResources().getString(R.string.restoring_file)
                                        + filesDownloaded
                                        + TimeLineViewActivity_new.this.getResources().getString(R.string.of)
                                        + totalfiles
                                        + TimeLineViewActivity_new.this.getResources().getString(R.string.dots));
                    }
                } else {
                    TimeLineViewActivity_new.this.bottomProgressLayout.setVisibility(View.GONE);
                    AppUtils.setDownloadCounts(context, 0, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Compares against the literal "Photos" and "Videos" entries of categoryOptions.
     */
    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String category = (String) parent.getItemAtPosition(position);
            if (category.equals("Photos")) {
                TimeLineViewActivity_new.this.setPhotosSearch();
            } else if (category.equals("Videos")) {
                TimeLineViewActivity_new.this.setVideosSearch();
            }
        }
    };

    /**
     * A tapped place name is put in the search field, which runs a place search.
     */
    AdapterView.OnItemClickListener locationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String location = (String) parent.getItemAtPosition(position);
            TimeLineViewActivity_new.this.setLocationSearch(location);
        }
    };

    /**
     * Recent searches are replayed as place searches, the same as a tapped location.
     */
    AdapterView.OnItemClickListener recentSearchClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String locationSearch = (String) parent.getItemAtPosition(position);
            TimeLineViewActivity_new.this.setLocationSearch(locationSearch);
        }
    };

    /**
     * A cancelable, untitled dialog with a transparent window background. It closes when the user
     * taps outside it.
     */
    private void showShareSuccessDialog() {
        final Dialog shareConfirmation = new Dialog(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View shareConfirmationLayout = inflater.inflate(R.layout.collaborator_share_success_dialog, null);
        shareConfirmation.setCancelable(true);
        shareConfirmation.setCanceledOnTouchOutside(true);
        shareConfirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareConfirmation.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        shareConfirmation.setContentView(shareConfirmationLayout);
        shareConfirmation.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Both receivers are registered on the application context. A fresh upload receiver is made on
     * every start, and onStop unregisters both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            AppUtils.registerReceiver(this.getApplicationContext(), this.downloadProgressReceiver,
                    new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            this.uploadReceiver = new TimelineUploadReceiver();
            AppUtils.registerReceiver(this.getApplicationContext(), this.uploadReceiver,
                    new IntentFilter("com.dordero.android.idriveonline.upload.timeline"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregistering is wrapped so that a receiver that is not registered only prints the
     * exception.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (this.downloadProgressReceiver != null) {
                AppUtils.unregisterReceiver(this.getApplicationContext(), this.downloadProgressReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (this.uploadReceiver != null) {
                AppUtils.unregisterReceiver(this.getApplicationContext(), this.uploadReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing focus hides the keyboard. The trimmed text is sent to loader 0, and onCreateLoader
     * turns it into a place filter. Example: " Paris " is searched as "Paris".
     */
    private void searchByQuery(String myItemText) {
        this.searchView.clearFocus();
        Bundle args = new Bundle();
        args.putString("searchquery", myItemText.trim());
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Lists place names that start with the text, ignoring case. The _id column holds each name's
     * index in placeNames. Example: "pa" against [Paris, Lyon, Palermo] gives rows (0, Paris) and
     * (2, Palermo). Empty text keeps the previous suggestions.
     */
    private void updateSuggestions(String text) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "place"});
        if (!text.isEmpty()) {
            for (int i = 0; i < this.placeNames.size(); i++) {
                if (this.placeNames.get(i).toLowerCase().startsWith(text.toLowerCase())) {
                    cursor.addRow(new Object[]{Integer.valueOf(i), this.placeNames.get(i)});
                }
            }
            this.suggestionAdapter.changeCursor(cursor);
        }
    }

    /**
     * Every link-share path uses this method. It shows status dialog 3 and runs ShareLinkTask with
     * the view permission and password, and the result goes to shareListener.
     */
    void startFacebookShare(String canView, String sharePassword) {
        this.showStatusDialog(3);
        this.shareTask = new ShareLinkTask(this, this.shareListener, true);
        this.shareTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{canView, sharePassword});
    }

    /**
     * The chosen intent must carry extras with a "name" entry. A name containing "facebook"
     * switches shareType to a wall post. The view and password values from the extras are then
     * passed to the link share.
     */
    @Override
    public void onTargetChosen(Intent intent) {
        dismissExportDialog();
        this.pendingShareIntent = intent;
        Bundle extras = intent.getExtras();
        if (extras.getString("name").indexOf("facebook") != -1) {
            this.shareType = ShareMethod.POST_ON_WALL;
        }
        startFacebookShare(extras.getString("sharecanview"), extras.getString("sharepassword"));
    }

    /**
     * refreshTask is cleared first, so the restarted load hides the bottom spinner and the next
     * pull-to-refresh may start a new task.
     */
    @Override
    public void onTimeLineViewPhotosTaskCompleted() {
        this.refreshTask = null;
        if (!this.searchMode) {
            this.menuEnabled = true;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Opens the pager at the tapped position. In search mode the field text picks one boolean
     * flag, photos, videos or location, and a location search also sends the query text. Outside
     * search the category "Photos" is sent.
     */
    @Override
    public void openItem(int position, String path) {
        Intent intent = new Intent(getApplicationContext(), TimeLineViewPagerActivity.class);
        // The pager reports back under request code 101.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("position", position);
        intent.putExtra("path", path);
        if (this.searchMode) {
            String query = this.searchText.getText().toString();
            String searchKey;
            if (query.equals(getResources().getString(R.string.photo_search))) {
                searchKey = "photosSearch";
            } else if (query.equals(getResources().getString(R.string.video_search))) {
                searchKey = "videosSearch";
            } else {
                intent.putExtra("strSearchQuery", query);
                searchKey = "locationSearch";
            }
            intent.putExtra(searchKey, true);
        } else {
            intent.putExtra("category", "Photos");
        }
        startActivityForResult(intent, 101);
    }

    /**
     * Returns false, so no menu is shown, until menuEnabled is true. Each invalidateOptionsMenu
     * call builds a new SearchView and its listeners again. The suggestion adapter starts with no
     * cursor, and updateSuggestions fills it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!this.menuEnabled) return false;
        getMenuInflater().inflate(R.menu.menu_timeline_search, menu);
        this.searchView = new SearchView(this.actionBar.getThemedContext());
        this.searchView.setQueryHint(this.getResources().getString(R.string.search_hint));
        this.searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView.setMaxWidth(Integer.MAX_VALUE);
        final String[] from = {"place"};
        final int[] to = {R.id.listdata};
        this.suggestionAdapter = new SimpleCursorAdapter(this, R.layout.list_recent_search, null, from, to, 2);
        this.searchView.setSuggestionsAdapter(this.suggestionAdapter);
        this.searchView.setOnSuggestionListener(this);
        // The SearchView's inner text field is configured directly. Autocomplete starts after 3
        // characters, and the keyboard action is set to search, which onEditorAction handles.
        this.searchText = (AutoCompleteTextView) this.searchView.findViewById(R.id.search_src_text);
        this.searchText.setThreshold(3);
        this.searchText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        this.searchText.setSingleLine(true);
        this.searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchText.setTextColor(this.getResources().getColor(R.color.white));
        this.searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.search_query_size));
        this.searchText.setOnEditorActionListener(this);
        this.searchText.setOnFocusChangeListener(this);
        this.searchCloseButton = (ImageView) this.searchView.findViewById(R.id.search_close_btn);
        this.searchCloseButton.setOnClickListener(this);
        MenuItemCompat.setShowAsAction(this.searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The new SearchView becomes the item's action view and is read back just below, so later
        // listeners attach to the same instance.
        MenuItemCompat.setActionView(this.searchMenuItem, this.searchView);
        this.recyclerView.setVisibility(View.VISIBLE);
        if (this.searchMenuItem != null) {
            this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
            this.searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on the search icon enters search mode and inflates a fresh overlay
                    // each time. The view parameter is overwritten at once by that overlay.
                    TimeLineViewActivity_new.this.searchMode = true;
                    TimeLineViewActivity_new.this.searchCollapsed = false;
                    TimeLineViewActivity_new.this.searchOverlayView = view;
                    TimeLineViewActivity_new.this.swipeRefresh.setEnabled(false);
                    TimeLineViewActivity_new.this.swipeRefresh.setRefreshing(false);
                    LayoutInflater inflater = (LayoutInflater) TimeLineViewActivity_new.this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    TimeLineViewActivity_new.this.searchOverlayView =
                            inflater.inflate(R.layout.timeline_search_view, null, true);
                    TimeLineViewActivity_new.this.searchOverlay.addView(TimeLineViewActivity_new.this.searchOverlayView);
                    TimeLineViewActivity_new.this.searchListView = (ListView) TimeLineViewActivity_new.this.searchOverlayView.findViewById(R.id.search_listview);
                    TimeLineViewActivity_new.this.locationListView = (ListView) TimeLineViewActivity_new.this.searchOverlayView.findViewById(R.id.location_listview);
                    TimeLineViewActivity_new.this.recentSearchListView = (ListView) TimeLineViewActivity_new.this.searchOverlayView.findViewById(R.id.recentsearch_listview);
                    TimeLineViewActivity_new.this.recentSearchCard = (CardView) TimeLineViewActivity_new.this.searchOverlayView.findViewById(R.id.cardView_recentSearch);
                    TimeLineViewActivity_new.this.locationSearchCard = (CardView) TimeLineViewActivity_new.this.searchOverlayView.findViewById(R.id.cardView_locationSearch);
                    TimeLineViewActivity_new.this.recyclerView.setVisibility(View.VISIBLE);
                    // The place lists are taken from static lists in TimelineCursorAdapter at the
                    // moment of the click.
                    TimeLineViewActivity_new.this.placeNames = TimelineCursorAdapter.allPlaces;
                    SharedPreferences sp = AppPrefs.getPreferences();
                    TimeLineViewActivity_new.this.categoryOptions = new ArrayList<>();
                    TimeLineViewActivity_new.this.sortedLocations = new ArrayList<>();
                    TimeLineViewActivity_new.this.categoryOptions.add("Photos");
                    TimeLineViewActivity_new.this.categoryOptions.add("Videos");
                    TimeLineViewActivity_new.this.recentLocations = TimelineCursorAdapter.recentPlaces;
                    // The recent places are copied before sorting, so the adapter's shared list
                    // keeps its own order.
                    for (int i = 0; i < TimeLineViewActivity_new.this.recentLocations.size(); i++) {
                        TimeLineViewActivity_new.this.sortedLocations.add(TimeLineViewActivity_new.this.recentLocations.get(i));
                    }
                    Collections.sort(TimeLineViewActivity_new.this.sortedLocations);
                    TimeLineViewActivity_new.this.mediaTypeAdapter = new MediaTypeAdapter(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.categoryOptions);
                    TimeLineViewActivity_new.this.locationAdapter = new LocationAdapter(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.sortedLocations);
                    // The location card is hidden when there are no places to offer.
                    if (TimeLineViewActivity_new.this.sortedLocations.size() > 0) {
                        TimeLineViewActivity_new.this.locationSearchCard.setVisibility(View.VISIBLE);
                        TimeLineViewActivity_new.this.locationListView.setAdapter(TimeLineViewActivity_new.this.locationAdapter);
                        TimeLineViewActivity_new.this.locationListView.setOnItemClickListener(TimeLineViewActivity_new.this.locationClickListener);
                    } else {
                        TimeLineViewActivity_new.this.locationSearchCard.setVisibility(View.GONE);
                    }
                    try {
                        // The default value is a serialized empty list, so a missing preference
                        // yields an empty list. An IOException keeps the previous list.
                        TimeLineViewActivity_new.this.recentSearches = (ArrayList) HexObjectCodec
                                .deserialize(sp.getString("recentsearch",
                                        HexObjectCodec.serialize(new ArrayList<>())));
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    TimeLineViewActivity_new.this.recentSearchAdapter = new RecentSearchAdapter(TimeLineViewActivity_new.this, TimeLineViewActivity_new.this, TimeLineViewActivity_new.this.recentSearches);
                    if (TimeLineViewActivity_new.this.recentSearches.size() > 0) {
                        TimeLineViewActivity_new.this.recentSearchCard.setVisibility(View.VISIBLE);
                        TimeLineViewActivity_new.this.recentSearchListView.setAdapter(TimeLineViewActivity_new.this.recentSearchAdapter);
                        TimeLineViewActivity_new.this.recentSearchListView.setOnItemClickListener(TimeLineViewActivity_new.this.recentSearchClickListener);
                    } else {
                        TimeLineViewActivity_new.this.recentSearchCard.setVisibility(View.GONE);
                    }
                    TimeLineViewActivity_new.this.searchListView.setAdapter(TimeLineViewActivity_new.this.mediaTypeAdapter);
                    TimeLineViewActivity_new.this.searchListView.setOnItemClickListener(TimeLineViewActivity_new.this.categoryClickListener);
                }
            });
            this.searchView.setOnQueryTextListener(new TimelineSearchListener());
        }
        // Collapsing leaves search mode, removes the overlay if it is attached, and reloads the
        // unfiltered grid. Expanding only disables pull-to-refresh and marks a search as pending.
        MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                TimeLineViewActivity_new.this.searchMode = false;
                TimeLineViewActivity_new.this.searchPending = false;
                TimeLineViewActivity_new.this.searchCollapsed = true;
                TimeLineViewActivity_new.this.swipeRefresh.setEnabled(true);
                if (TimeLineViewActivity_new.this.searchOverlayView != null
                        && TimeLineViewActivity_new.this.searchOverlayView.getParent() != null) {
                    TimeLineViewActivity_new.this.searchOverlay.removeView(TimeLineViewActivity_new.this.searchOverlayView);
                }
                TimeLineViewActivity_new.this.getSupportLoaderManager().restartLoader(0, null, TimeLineViewActivity_new.this);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                TimeLineViewActivity_new.this.swipeRefresh.setEnabled(false);
                TimeLineViewActivity_new.this.swipeRefresh.setRefreshing(false);
                TimeLineViewActivity_new.this.searchPending = true;
                return true;
            }
        });
        return true;
    }

    /**
     * Sets the video flag and puts the localized video label in the field. That text change
     * reaches onQueryTextChange, which runs searchVideos.
     */
    public void setVideosSearch() {
        this.videoSearchMode = true;
        this.searchPending = false;
        this.searchText.setText(this.getResources().getString(R.string.video_search));
        this.swipeRefresh.setEnabled(false);
        this.swipeRefresh.setRefreshing(false);
        this.searchView.clearFocus();
    }

    /**
     * Same as setVideosSearch, but for photos. The photo label in the field leads to searchPhotos.
     */
    public void setPhotosSearch() {
        this.photoSearchMode = true;
        this.searchPending = false;
        this.searchText.setText(this.getResources().getString(R.string.photo_search));
        this.swipeRefresh.setEnabled(false);
        this.swipeRefresh.setRefreshing(false);
        this.searchView.clearFocus();
    }

    /**
     * The place name set in the field reaches the query handlers, and with locationSearchMode true
     * they run a place search instead of showing suggestions.
     */
    public void setLocationSearch(String location) {
        this.locationSearchMode = true;
        this.searchPending = false;
        this.searchText.setText(location);
        this.swipeRefresh.setEnabled(false);
        this.swipeRefresh.setRefreshing(false);
        this.searchView.clearFocus();
    }

    /**
     * Collects the selected paths from the selection map's values, in the map's key order.
     * Deletion dialog 4 cannot be cancelled, and the task's result arrives in
     * deleteResultCallback.
     */
    private void deleteSelectedItems() {
        Set<Integer> myKeys = this.timelineAdapter.selectedItems.keySet();
        String[] filePaths = new String[myKeys.size()];
        int i = 0;
        for (Integer key : myKeys) {
            filePaths[i] = this.timelineAdapter.selectedItems.get(key);
            i++;
        }
        this.showStatusDialog(4);
        this.deleteTask = new DeleteFilesTask(this, this.deleteResultCallback, "0", "", true);
        this.deleteTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[][]{filePaths});
    }

    /**
     * The adapter enters edit mode and its selection map is emptied before the ActionMode starts,
     * because starting it calls onCreateActionMode, which builds the menu.
     */
    private void startSelectionMode() {
        this.timelineAdapter.setSelectionMode(UploadColumns.EDIT_MODE);
        this.timelineAdapter.selectedItems.clear();
        this.selectionMode = this.startSupportActionMode(this.actionModeCallback);
        this.swipeRefresh.setEnabled(false);
    }

    /**
     * Ignored while an action mode is open. Otherwise the pressed item becomes the first
     * selection, and the invalidate redraws the title as "1 selected".
     */
    @Override
    public void onItemLongPress(int position, String item) {
        if (this.selectionMode != null) return;
        if (this.timelineAdapter.getSelectionMode() == UploadColumns.NORMAL_MODE.intValue()) {
            this.startSelectionMode();
            this.timelineAdapter.selectedItems.put(position, item);
            this.timelineAdapter.notifyDataSetChanged();
            this.selectionMode.invalidate();
        }
    }

    /**
     * Packs the share options for ShareTargetFragment. The target the user picks comes back
     * through onTargetChosen.
     */
    public void openExportShare(String myCanViewText, String myPassword) {
        Bundle extras = new Bundle();
        extras.putString("mimetype", "text/*");
        extras.putString("mail", "yes");
        extras.putString("share", "yes");
        extras.putString("sharecanview", myCanViewText);
        extras.putString("sharepassword", myPassword);
        showExportDialog(extras);
    }

    public void searchVideos() {
        Bundle args = new Bundle();
        args.putString("searchquery", "Videos");
        // Loader id 0 is used here, as for photos and plain searches.
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * "Photos" is the literal that onCreateLoader maps to image mimetypes, always on loader 0.
     */
    public void searchPhotos() {
        Bundle args = new Bundle();
        args.putString("searchquery", "Photos");
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Maps each dialog code to its fragment tag and dismisses the fragment if one is attached. A
     * code without a tag here, such as 36, finds nothing. Exceptions during dismissal are
     * swallowed.
     */
    private void dismissProgressDialog(int code) {
        try {
            FragmentManager frag = getSupportFragmentManager();
            DialogFragment processingDialog = null;
            switch (code) {
                case 3:
                    processingDialog = (DialogFragment) frag.findFragmentByTag("processingdialog");
                    break;
                case 4:
                    processingDialog = (DialogFragment) frag.findFragmentByTag("deletion");
                    break;
                case 12:
                    processingDialog = (DialogFragment) frag.findFragmentByTag("tweeting");
                    break;
                case 13:
                    processingDialog = (DialogFragment) frag.findFragmentByTag("checkingtwitter");
                    break;
                case 35:
                    processingDialog = (DialogFragment) frag.findFragmentByTag("fetching");
                    break;
            }
            if (processingDialog != null) {
                processingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any earlier auth dialog is removed in the same transaction that shows the new one with the
     * received URL.
     */
    private void showTwitterAuthDialog(Bundle extras) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("twitterauthdialog");
        if (prev != null) {
            ft.remove(prev);
        }
        TwitterAuthDialog newFragment = new TwitterAuthDialog(this, this.twitterLoginListener, extras.getString("url"));
        newFragment.show(ft, "twitterauthdialog");
    }

    private void showStatusDialog(int code) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = null;
        // The same code-to-tag pairs as dismissProgressDialog, plus 36 for the cancel-restore
        // prompt. Codes 4 and 35 call setCancelable(false) on their fragment before showing it.
        switch (code) {
            case 3:
                prev = getSupportFragmentManager().findFragmentByTag("processingdialog");
                break;
            case 4:
                prev = getSupportFragmentManager().findFragmentByTag("deletion");
                break;
            case 12:
                prev = getSupportFragmentManager().findFragmentByTag("tweeting");
                break;
            case 13:
                prev = getSupportFragmentManager().findFragmentByTag("checkingtwitter");
                break;
            case 35:
                prev = getSupportFragmentManager().findFragmentByTag("fetching");
                break;
            case 36:
                prev = getSupportFragmentManager().findFragmentByTag("cancelrestore");
                break;
        }
        // Removing the old fragment in the same transaction keeps at most one dialog per tag. A
        // code not listed in either switch leaves the transaction uncommitted.
        if (prev != null) {
            ft.remove(prev);
        }
        try {
            switch (code) {
                case 3:
                    new OtpDialogFragment(code).show(ft, "processingdialog");
                    break;
                case 4:
                    DialogFragment newFragmentDelete = new OtpDialogFragment(code);
                    newFragmentDelete.setCancelable(false);
                    newFragmentDelete.show(ft, "deletion");
                    break;
                case 12:
                    new OtpDialogFragment(code).show(ft, "tweeting");
                    break;
                case 13:
                    new OtpDialogFragment(code).show(ft, "checkingtwitter");
                    break;
                case 35:
                    DialogFragment fetchingProcessDialog = new OtpDialogFragment(code);
                    fetchingProcessDialog.setCancelable(false);
                    fetchingProcessDialog.show(ft, "fetching");
                    break;
                case 36:
                    new OtpDialogFragment(code, dialogConfirmListener).show(ft, "cancelrestore");
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirming the cancel-restore prompt hides the bar, cancels the restore task when it has not
     * finished, and stops every queued download.
     */
    private OtpDialogFragment.DialogConfirmListener dialogConfirmListener = new OtpDialogFragment.DialogConfirmListener() {
        @Override
        public void onConfirm() {
            TimeLineViewActivity_new.this.bottomProgressLayout.setVisibility(View.GONE);
            if (TimeLineViewActivity_new.this.restoreTask != null && TimeLineViewActivity_new.this.restoreTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                TimeLineViewActivity_new.this.restoreTask.cancel(true);
            }
            TimeLineViewActivity_new.this.cancelDownloads();
        }
    };

    /**
     * Sets the worker's static stop flag, cancels all work tagged for downloads, and clears the
     * stored restore status.
     */
    public void cancelDownloads() {
        FilesDownloadWorkManager.setStopRequested(true);
        WorkManager.getInstance(this.getApplicationContext()).cancelAllWorkByTag("downloadServiceWorkManagerTag");
        AppUtils.setRestoreStatus(this.getApplicationContext(), "");
    }

    /**
     * Uses the same trusted-device check as startDownload, with shareRequested set so that a 3023
     * success re-enters here. On a trusted device, progress dialog 70 appears under the tag
     * "dialog" and ShareEmailTask reports to shareListener.onShareLinkCompleted.
     */
    private void startShareFlow() {
        this.shareRequested = true;
        if (!AppPrefs.getPreferences().getBoolean("isThisDeviceIPTrusted", false)) {
            AppUtils.sendTrustedDeviceOtp(TimeLineViewActivity_new.this, false,
                    new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                        @Override
                        public void onSendTrustedDeviceOTPTaskCompleted(boolean isAuthorizedDevice) {
                            if (!isAuthorizedDevice) {
                                Intent intent = new Intent(TimeLineViewActivity_new.this, TrustedDeviceActivity.class);
                                TimeLineViewActivity_new.this.startActivityForResult(intent, 3023);
                            }
                        }
                    });
        } else {
            this.showProgressDialog(70);
            this.shareEmailTask = new ShareEmailTask(this.getApplicationContext(), this.shareListener, true, true);
            this.shareEmailTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
        }
    }

    /**
     * Always uses the tag "dialog", which dismissProcessingDialog looks up. When no
     * OtpDialogFragment is attached under that tag, the add is committed allowing state loss. An
     * IllegalStateException from a commit is printed.
     */
    private void showProgressDialog(int code) {
        try {
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            DialogFragment progressDialog = new OtpDialogFragment(code);
            if (prev != null && prev instanceof OtpDialogFragment) {
                FragmentTransaction ft2;
                if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
                    getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
                    ft2 = getSupportFragmentManager().beginTransaction();
                    ft2.add(progressDialog, "dialog");
                } else {
                    OtpDialogFragment progressDialog2 = new OtpDialogFragment(code);
                    ft2 = getSupportFragmentManager().beginTransaction();
                    ft2.add(progressDialog2, "dialog");
                }
                ft2.commit();
            } else {
                FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                ft2.add(progressDialog, "dialog");
                ft2.commitAllowingStateLoss();
            }
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Dismisses the "dialog" fragment only when its dialog exists and is showing.
     */
    private void dismissProcessingDialog() {
        try {
            FragmentManager frag = getSupportFragmentManager();
            DialogFragment processingDialog = (DialogFragment) frag.findFragmentByTag("dialog");
            if (processingDialog != null && processingDialog.getDialog() != null
                    && processingDialog.getDialog().isShowing()) {
                processingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any earlier export dialog is removed in the same transaction that shows the new
     * ShareTargetFragment with the given extras.
     */
    private void showExportDialog(Bundle extras) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        Fragment prev = this.getSupportFragmentManager().findFragmentByTag("exportdialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ShareTargetFragment newFragment = new ShareTargetFragment();
        newFragment.setArguments(extras);
        newFragment.show(ft, "exportdialog");
    }

    /**
     * More than 500 selected items only show a limit alert. Otherwise each reachable selected row
     * becomes a FileEntry of type "file" in the shared history list, which is reset first. The
     * share flow starts only when at least one entry was added.
     */
    private void collectSelectedForShare() {
        FileListCache.setHistoryItems(null);
        Set<Integer> myKeys = this.timelineAdapter.selectedItems.keySet();
        HashMap<Integer, String> selectedItems = this.timelineAdapter.selectedItems;
        if (selectedItems != null && selectedItems.size() > 500) {
            AppUtils.showAlert(this, this.getApplicationContext(),
                    this.getResources().getString(R.string.share_files_limit_message));
        } else {
            Cursor cursor = this.timelineAdapter.getCursor();
            for (Integer key : myKeys) {
                if (cursor.moveToPosition(key)) {
                    String sourcepath = cursor.getString(cursor.getColumnIndex("sourcepath"));
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String hasthumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    String dedup_deviceid = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    FileEntry fe = new FileEntry(sourcepath, "file", fileName, hasthumbnail, version, "0", dedup_deviceid);
                    FileListCache.getHistoryItems().add(fe);
                }
            }
            if (FileListCache.getHistoryItems().size() > 0) {
                this.startShareFlow();
            }
        }
    }

    /**
     * Invalidating the action mode makes onPrepareActionMode rebuild the menu and update the
     * selected count.
     */
    @Override
    public void onSelectionChanged() {
        ActionMode mode = this.selectionMode;
        if (mode != null) {
            mode.invalidate();
        }
    }

    /**
     * Returning false lets SearchView handle keyboard selection of a suggestion in its default
     * way.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Puts the tapped place in the field and saves it as a recent search, which also runs the
     * search. The suggestion cursor is closed afterwards, and updateSuggestions supplies a new one
     * on the next change.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = "";
        Cursor cursor = null;
        try {
            cursor = this.suggestionAdapter.getCursor();
            if (cursor.moveToPosition(position)) {
                suggestion = cursor.getString(cursor.getColumnIndex("place"));
            }
            this.searchText.setText(suggestion);
            this.addRecentSearch(suggestion);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * In search mode every finger lift moves focus to the overlay and hides the keyboard. The
     * event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (this.searchMode && action == MotionEvent.ACTION_UP) {
            this.searchOverlay.requestFocus();
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (this.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager sees every result before the request codes below are
        // checked.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Handles the outcome of a share that was started elsewhere. SUCCESS shows the success
            // dialog, and a missing result string shows a generic error. The credential failures
            // delete local data and log out, an empty string shows nothing, and other messages
            // become alerts.
            case 331:
                if (null == data) {
                    return;
                }
                String result = data.getStringExtra("Result");
                if (result == null) {
                    AppUtils.showAlert(this, this, getResources().getString(R.string.ERROR_EXCEPTION));
                    return;
                }
                if (result.equalsIgnoreCase("SUCCESS")) {
                    showShareSuccessDialog();
                } else if (result.toLowerCase().contains("invalid username or password")
                        || result.equalsIgnoreCase("INVALID PASSWORD")) {
                    String ks = "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onActivityResult() :: " + result;
                    AppLogger.log(getApplicationContext(), ks);
                    AppUtils.deleteAllData(this);
                    AppUtils.logoutWithMessage(this, getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (result.contains("INVALID SERVER ADDRESS")) {
                    result = getResources().getString(R.string.ERROR_INVALID_SERVER);
                    AppUtils.showAlert(this, this, result);
                } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                    String ks2 = "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onActivityResult() 1:: " + result;
                    AppLogger.log(getApplicationContext(), ks2);
                    AppUtils.deleteAllData(this);
                    AppUtils.logoutWithMessage(this, getResources().getString(R.string.accountnotyetconfigured));
                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.log(getApplicationContext(), "Utility.deleteAlldata() called from TimeLineViewActivity_new - > onActivityResult() 2:: " + result);
                    AppUtils.deleteAllData(this);
                    AppUtils.logoutWithMessage(this, getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showInfoAlert(this, this, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    result = getResources().getString(R.string.server_error_connection_msg);
                    AppUtils.showAlert(this, this, result);
                } else if (result.equalsIgnoreCase("")) {
                } else {
                    AppUtils.showAlert(this, this, result);
                }
                break;
            // A failed or missing OTP result does nothing. On success the pending action resumes,
            // with restore taking priority over share and share over delete.
            case 3023:
                if (data == null) return;
                String otpResult = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
                if (otpResult == null || !otpResult.equals("SUCCESS")) {
                    break;
                }
                if (!this.restoreRequested) {
                    if (this.shareRequested) {
                        this.startShareFlow();
                    } else if (this.deleteRequested) {
                        showDeleteConfirmation();
                    }
                    break;
                }
                this.startDownload();
                break;
            // The storage permission is checked again after the all-files access screen, and the
            // restore continues only when it is granted.
            case 67876565:
                if (PermissionChecker.INSTANCE.checkCategoryArray(this, PermissionType.MANAGE_STORAGE)) {
                    this.startDownload();
                }
                break;
            // Result 201 from the pager may report a deletion, which reloads loader 0. In search
            // mode the current text is submitted again, and fromTimelinePager makes that submit
            // run the search directly.
            case 101:
                if (resultCode == 201) {
                    boolean isDeleted = data.getBooleanExtra("isDeleted", false);
                    this.fromTimelinePager = data.getBooleanExtra("isFromTimelinePagerView", false);
                    if (isDeleted) {
                        getSupportLoaderManager().restartLoader(0, null, this);
                    }
                    if (this.searchMode) {
                        String search = this.searchText.getText().toString();
                        this.searchText.setText(search);
                        this.searchView.setQuery(search, true);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // The search action matches the option set on the field. The field is kept to one
            // ellipsized line before the text is saved and searched.
            case EditorInfo.IME_ACTION_SEARCH:
                this.searchText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                this.searchText.setSingleLine(true);
                this.searchText.setMaxLines(1);
                this.addRecentSearch(this.searchText.getText().toString());
                break;
        }
        // Returning false leaves the default editor handling in place.
        return false;
    }

    /**
     * Focusing the search field hides the loading or no-media text.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (this.searchView != null) {
            if (hasFocus) this.loadingText.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same progress text as downloadProgressReceiver, but here the pending count decides
     * whether the bar is visible, while the receiver uses the total count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.getPendingDownloadCount(this.getApplicationContext(), "0") > 0) {
            this.bottomProgressLayout.setVisibility(View.VISIBLE);
            int totalfiles = AppUtils.getTotalDownloadCount(this);
            int filesDownloaded = AppUtils.getDownloadedCount(this);
            if (filesDownloaded == 0) filesDownloaded = 1;
            if (totalfiles == 0) {
                this.progressText.setText(this.getResources().getString(R.string.MESG_RESTORING));
            } else {
                this.progressText.setText(this.getResources().getString(R.string.restoring_file)
                        + filesDownloaded
                        + this.getResources().getString(R.string.of)
                        + totalfiles
                        + this.getResources().getString(R.string.dots));
            }
        } else {
            this.bottomProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The menu key is consumed. Back during selection only ends the selection. Otherwise two
     * static flags are set and the key goes on to super, which leads to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.timelineAdapter.getSelectionMode() == UploadColumns.EDIT_MODE.intValue()) {
                this.resetSelectionMode();
                return true;
            }
            IDriveApplication.isForeground = false;
            IDriveActivity.isBackPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        try {
            // The refresh task is cancelled so it cannot report into a destroyed activity. On
            // phones a locked orientation goes back to SCREEN_ORIENTATION_SENSOR. Exceptions are
            // swallowed so super.onDestroy always runs.
            TimeLineViewPhotosTask task = this.refreshTask;
            if (task != null) {
                task.cancel(true);
                this.refreshTask = null;
            }
            if (this.orientationLocked && !AppUtils.isTablet(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                this.orientationLocked = false;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cancel and clear items are always hidden. Search is hidden while the loading text shows
     * the no-media message. The items are looked up only when menuEnabled is true, which is also
     * what lets onCreateOptionsMenu inflate them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String searchText = this.loadingText.getText().toString();
        if (this.menuEnabled) {
            MenuItem searchitem = menu.findItem(R.id.action_search);
            MenuItem other_cancel = menu.findItem(R.id.cancel_otherfiles);
            MenuItem updatequota = menu.findItem(R.id.clear);
            other_cancel.setVisible(false);
            updatequota.setVisible(false);
            if (searchText.equalsIgnoreCase(this.getResources().getString(R.string.no_media))) {
                searchitem.setVisible(false);
            } else {
                searchitem.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the storage category is now granted, the restore continues. Otherwise the rationale
     * flag from the loop is saved, and the settings dialog appears only when showPermissionDialog
     * is true and the dialog is not already showing. The two denial branches differ in saving with
     * apply or with commit.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences.Editor editor = this.getSharedPreferences("IDrivePremissionFile", 0).edit();
        this.permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView dialogTextView = (TextView) this.permissionDialog.findViewById(R.id.textView);
        if (PermissionChecker.INSTANCE.checkCategoryArray(this, PermissionType.MANAGE_STORAGE)) {
            startDownload();
        } else if (PermissionUtils.hasPermissions(this, storagePermissions)) {
            // Each pass overwrites neverAskAgain, so the saved value reflects the last permission
            // in the array.
            for (int i = 0; i < permissions.length; ++i) {
                this.neverAskAgain = this.shouldShowRequestPermissionRationale(permissions[i]);
                if (this.neverAskAgain) {
                    this.showPermissionDialog = false;
                }
            }

            editor.putBoolean("isNeverAskAgain", this.neverAskAgain);
            editor.apply();
            if (!this.showPermissionDialog) {
                return;
            }

            if (!this.permissionDialog.isShowing()) {
                for (int i = 0; i < permissions.length; ++i) {
                    dialogTextView.setText(R.string.permission_deny_storage_rationale);
                }

                // The button closes the dialog and opens this app's settings screen.
                Button dialogNormalButton = (Button) this.permissionDialog.findViewById(R.id.button);
                dialogNormalButton.setText(R.string.open_settings);
                dialogNormalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimeLineViewActivity_new.this.permissionDialog.dismiss();
                        AppUtils.openAppSettings(TimeLineViewActivity_new.this);
                    }
                });
                this.permissionDialog.show();
            }
        } else {
            // Same as the branch above, but the rationale flag is saved with a synchronous commit.
            for (int i = 0; i < permissions.length; ++i) {
                this.neverAskAgain = this.shouldShowRequestPermissionRationale(permissions[i]);
                if (this.neverAskAgain) {
                    this.showPermissionDialog = false;
                }
            }

            editor.putBoolean("isNeverAskAgain", this.neverAskAgain);
            editor.commit();
            if (!this.showPermissionDialog) {
                return;
            }

            if (!this.permissionDialog.isShowing()) {
                for (int i = 0; i < permissions.length; ++i) {
                    dialogTextView.setText(R.string.permission_deny_storage_rationale);
                }

                Button dialogNormalButton = (Button) this.permissionDialog.findViewById(R.id.button);
                dialogNormalButton.setText(R.string.open_settings);
                dialogNormalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimeLineViewActivity_new.this.permissionDialog.dismiss();
                        AppUtils.openAppSettings(TimeLineViewActivity_new.this);
                    }
                });
                this.permissionDialog.show();
            }
        }
    }
}
