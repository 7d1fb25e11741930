/*
 * Lets the user browse device storage, pick non-image, non-video files and queue them for upload
 * to the remote folder in drivePath. onCreate checks the storage permission and then runs
 * BrowseFolderTask, which fetches the remote folder listing and rebuilds checksumIndex before both
 * adapters get it and the storage roots are shown. Folder listings are built on worker threads by
 * scanDirectory and posted to updateFileList, while search filters the current folder's rows into
 * searchAdapter. Selection lives in two shared structures: selectedItems (path to is-directory
 * flag) and selectedFiles (paths to upload). The upload menu calls onResult, which either runs
 * SelectiveBackupTask → backupSelectedFiles or, for sync, backupSyncFiles followed by
 * finishHandler.
 */
package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import app.adapters.OtherFilesSelectAdapter;
import listeners.ResultCallback;
import permission.PermissionChecker;
import permission2.PermissionType;
import storage.StorageException;
import storage.StorageUtils;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.ResponseParser;
import app.util.StringListStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Hosts two adapters over the same selection state: adapter for the folder being browsed and
 * searchAdapter for search results, both calling back into this activity through the
 * SelectFileListener and ResultListener methods.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class OtherFilesSelectingActivity extends IDriveActivity implements OnClickListener, OtherFilesSelectAdapter.SelectFileListener, ResultCallback.ResultListener, OnEditorActionListener, OnFocusChangeListener {
    // Prefix put in front of every AppLogger message written by this activity.
    private String logTag = "::::::::::::::: OtherFilesSelectingActivity :::::::::::::::";
    private RecyclerView recyclerView = null;
    private OtherFilesSelectAdapter adapter = null;
    private TextView headerText = null;
    private TextView selectedCountText = null;
    // Tracks whether the select-all button currently reads "deselect all"; the select-all click
    // handler reads it to choose between selectAll and clearSelection.
    private boolean allSelected = false;
    // Never assigned elsewhere in this class, so onCreate always takes the BrowseFolderTask path.
    private boolean initialLoadNeeded = true;
    private boolean loading = false;
    private BrowseFolderTask browseTask = null;
    private boolean fromSync = false;
    // Back-navigation stack: onItemClicked pushes (path, title) before opening a folder and
    // navigateBack pops it; an entry whose path is "/" means return to the storage-roots list.
    private ArrayList<FileEntry> pathHistory = new ArrayList<FileEntry>();
    // Reset to primary external storage by resetToRootDirectory; loadStorageRoots compares the
    // secondary root against it.
    private File currentDir = new File("" + Environment.getExternalStorageDirectory());
    private Button uploadButton = null;
    private Button selectAllButton = null;
    private TextView emptyText = null;
    // Remote destination folder; onCreate defaults a missing or empty value to "/".
    private String drivePath = null;
    private String driveName = null;
    private String launchedFrom = "";
    private Button permissionButton = null;
    // Filled by fetchRemoteFolder and installed into both adapters through setStore once
    // BrowseFolderTask finishes.
    StringListStore checksumIndex = new StringListStore();
    private boolean searchMode = false;
    private ActionBar actionBar = null;
    private boolean searchExpanded = false;
    private boolean searchCollapsed = false;
    // Key is the absolute path, value is true for folders and false for files; refreshUploadState
    // counts only false values, refreshSelectionCount counts every key.
    private HashMap<String, Boolean> selectedItems = new HashMap<String, Boolean>();
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerView searchRecyclerView;
    private AutoCompleteTextView searchEditText;
    private View searchLayoutView;
    private FrameLayout searchContainer;
    private ImageView searchCloseButton;
    OtherFilesSelectAdapter searchAdapter = null;
    ArrayList<FileEntry> searchResults = null;
    private LinearLayout backupHeader;
    // Ordered list of paths that backupSelectedFiles and backupSyncFiles walk, one upload record
    // per entry.
    public ArrayList<String> selectedFiles = new ArrayList<String>();
    // Folders whose direct children are all reported backed up by the adapter; scanDirectory only
    // ever adds to it, and isPathSelected reads it.
    private Set<String> fullySelectedFolders = new HashSet<String>();
    // Last folder opened from the main list; navigateBack re-checks whether it can stay selected
    // after leaving it.
    private String lastPath = "";

    // The no-argument Handler binds to the thread that builds the activity, so backupSyncFiles can
    // post here from its worker thread and finish() runs on the main looper, after local file
    // hashes are cleared.
    public Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BackupUtility.clearLocalFileHashes();
            finish();
        }
    };

    // Adds a path to selectedFiles only when it is a file that is not backed up and not already
    // listed, and to selectedItems when absent and not backed up. The select-mode scan then walks
    // a folder's subtree to mark its contents; for a plain file, list() on it returns null and the
    // scan adds nothing.
    private void selectFile(File filePath) {
        if (!selectedFiles.contains(filePath.getAbsolutePath()) && !adapter.isBackedUp(filePath.getAbsolutePath()) && !filePath.isDirectory())
            selectedFiles.add(filePath.getAbsolutePath());
        if (!selectedItems.containsKey(filePath.getAbsolutePath()) && !adapter.isBackedUp(filePath.getAbsolutePath())) {
            selectedItems.put(filePath.getAbsolutePath(), filePath.isDirectory());
        }
        scanFolderSelection(filePath, true);
    }

    // Two modes. With selectMode false it fills targetList with the direct children of parent,
    // folders first and then files, each group sorted case-insensitively. With selectMode true it
    // recurses through the whole subtree, adding entries (markSelected true) or removing them
    // (false) from selectedItems and selectedFiles, and never touches targetList. In both modes it
    // records folders whose contents are all backed up.
    private void scanDirectory(File parent, ArrayList<FileEntry> targetList, boolean selectMode, boolean markSelected) {
        // FilenameFilter to filter directories
        FilenameFilter dirFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                // Any directory whose path contains this marker string is hidden, and because
                // recursion goes through the same filter, nothing beneath it is ever listed or
                // selected.
                if (file.getPath().contains("com.dordero")) {
                    return false;
                }
                return file.isDirectory();
            }
        };

        // FilenameFilter to filter files
        FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                String mimeType = AppUtils.getMimeType(name);
                // With no dot in the name, lastIndexOf returns -1, so ext becomes the whole name.
                String ext = name.substring(name.lastIndexOf(".") + 1);
                boolean valid = true;

                // Image and video types are rejected unless the type is audio or the extension is
                // wma; for example photo.jpg is dropped while notes.pdf passes. Missing,
                // unreadable or zero-length files are rejected next.
                if (!ext.equalsIgnoreCase("wma") && !mimeType.contains("audio") && (mimeType.contains("image") || mimeType.contains("video"))) {
                    valid = false;
                }
                if (!file.exists() || !file.canRead() || file.length() <= 0) {
                    valid = false;
                }
                // An audio m4a is accepted again here, subject to the same existence, readability
                // and non-empty checks.
                if (mimeType.contains("audio") && ext.equalsIgnoreCase("m4a")) {
                    valid = true;
                    if (!file.exists() || !file.canRead() || file.length() <= 0) {
                        valid = false;
                    }
                }
                // Directories never pass this filter even if their name matches, because isFile is
                // required on top of the type checks.
                return file.isFile() && valid;
            }
        };

        // --- Handle Directories ---
        String[] folderNames = parent.list(dirFilter);
        // Sorting is skipped for zero or one entry, where the order cannot change.
        if (folderNames != null && folderNames.length > 1) {
            Arrays.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
        }

        if (folderNames != null && folderNames.length > 0) {
            for (String name : folderNames) {
                String path = parent.getPath() + File.separator + name;

                // When deselecting, a folder leaves selectedItems only if it was selected or
                // backed up; when selecting, it is marked true unconditionally. The recursion
                // carries the same markSelected flag down the subtree.
                if (selectMode) {
                    if ((selectedItems.containsKey(path) || adapter.isBackedUp(path)) && !markSelected) {
                        selectedItems.remove(path);
                    } else if (markSelected) {
                        selectedItems.put(path, true);
                    }
                    scanDirectory(new File(path), targetList, true, markSelected);
                } else {
                    targetList.add(new FileEntry(path, name, true));
                }
                // Track folders whose contents are all backed up
                File[] children = new File(path).listFiles();
                boolean allChecked = children != null && children.length > 0;
                if (allChecked) {
                    for (File child : children) {
                        if (!adapter.isBackedUp(child.toString())) {
                            allChecked = false;
                            break;
                        }
                    }
                }
                if (allChecked) {
                    fullySelectedFolders.add(path);
                }
            }
        }

        // --- Handle Files ---
        String[] files = parent.list(fileFilter);
        if (files != null && files.length > 1) {
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
        }

        if (files != null && files.length > 0) {
            for (String name : files) {
                String path = parent.getPath() + File.separator + name;

                if (selectMode) {
                    // A file already selected or backed up leaves the upload list. markSelected
                    // then keeps its display entry and queues it again unless backed up.
                    if (selectedItems.containsKey(path) || adapter.isBackedUp(path)) {
                        // Removing first and re-adding under markSelected keeps selectedFiles free
                        // of a second copy of the same path.
                        selectedItems.remove(path);
                        selectedFiles.remove(path);
                        if (markSelected) {
                            selectedItems.put(path, false);
                            if (!adapter.isBackedUp(path)) {
                                selectedFiles.add(path);
                            }
                        }
                    } else if (markSelected) {
                        selectedItems.put(path, false);
                        if (!selectedFiles.contains(path) && !adapter.isBackedUp(path)) {
                            selectedFiles.add(path);
                        }
                    }
                } else {
                    targetList.add(new FileEntry(path, name, false));
                }
            }
            // Only a browse-mode scan changes the select-all button; select-mode scans run from
            // selection code and leave it alone.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!selectMode)
                        selectAllButton.setEnabled(true);
                }
            });
        } else {
            // A folder with no listable files disables select-all even when it has subfolders;
            // updateFileList later overrides this from the adapter's row count.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!selectMode)
                        selectAllButton.setEnabled(false);
                }
            });
        }
    }

    private void showRootDirectory() {
        resetToRootDirectory();
    }

    // Shows the loading text, scans one folder level on a new thread, then posts the rows back to
    // the UI thread. searchMode is read when the post runs, so a search opened during the scan
    // receives the rows in the search list.
    private void loadDirectoryAsync(File parent) {
        emptyText.setText(R.string.MESG_LOADING);

        new Thread(new Runnable() {
            public void run() {
                final ArrayList<FileEntry> list = new ArrayList<FileEntry>();
                scanDirectory(parent, list, false, false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (searchMode)
                            updateSearchList(list, false, false);
                        else
                            updateFileList(list, false);
                    }
                });
            }
        }).start();
    }

    // Hides the select-all button, upload button and header while the adapter is in its idle roots
    // view. Otherwise, when isSelect is true, every row counts as covered if it is backed up,
    // fully backed-up, or selected; if all are covered and the current folder (parent of the last
    // row checked) is not backed up, the folder itself is marked selected and the label switches
    // to deselect. For example, /sdcard/Docs/a.txt and b.txt both selected puts /sdcard/Docs →
    // true.
    private void updateSelectAllButton(boolean isSelect) {
        if (adapter.isIdle()) {
            selectAllButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            backupHeader.setVisibility(View.GONE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
            backupHeader.setVisibility(View.VISIBLE);
            String backedUp = "";
            try {
                if (isSelect) {
                    ArrayList<FileEntry> allItems = adapter.getItems();

                    // This local shadows the field; the field is written through this.allSelected
                    // below.
                    boolean allSelected = true;
                    for (FileEntry item : allItems) {
                        backedUp = item.path;
                        if (!adapter.isBackedUp(backedUp) && !fullySelectedFolders.contains(backedUp) && !selectedItems.containsKey(backedUp)) {
                            allSelected = false;
                            break;
                        }
                    }
                    selectAllButton.setEnabled(true);
                    String folderPath = new File(backedUp).getParent();
                    if (allSelected && !adapter.isBackedUp(folderPath)) {
                        selectedItems.put(folderPath, true);
                        selectAllButton.setText(R.string.restore_deselect_all);
                        this.allSelected = true;
                    } else {
                        selectAllButton.setText(R.string.restore_select_all);
                        this.allSelected = false;
                    }

                } else {
                    selectAllButton.setText(R.string.restore_select_all);
                    this.allSelected = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Counts only file entries, so 2 files plus 1 folder gives "2 selected". Upload stays disabled
    // with no files or in the idle roots view.
    private void refreshUploadState() {
        int selected = 0;
        for (Boolean isFolder : selectedItems.values()) {
            if (!isFolder) selected++;
        }
        if (selected > 0 && !adapter.isIdle()) {
            selectedCountText.setText(selected + " " + getResources().getString(R.string.selected));
            uploadButton.setEnabled(true);
        } else {
            selectedCountText.setText("");
            uploadButton.setEnabled(false);
        }
    }

    // Counts every entry including folders, so the same 2 files plus 1 folder gives "3 selected";
    // used while search is open.
    private void refreshSelectionCount() {
        int selected = selectedItems.size();
        if (selected > 0) {
            selectedCountText.setText(selected + " " + getResources().getString(R.string.selected));
            uploadButton.setEnabled(true);
        } else {
            selectedCountText.setText("");
            uploadButton.setEnabled(false);
        }
        if (adapter.isIdle()) {
            selectedCountText.setEnabled(false);
        } else {
            selectedCountText.setEnabled(true);
        }
    }

    // Search mode removes only the visible result rows from both structures without touching
    // subfolders; browse mode also runs deselectFolder on each removed row to clear its subtree.
    // It is called from a background task, which is why the label change is posted to the UI
    // thread.
    private void clearSelection() {
        if (searchMode) {
            for (FileEntry item : searchAdapter.getItems()) {
                if (selectedItems.containsKey(item.path)) {
                    selectedItems.remove(item.path);
                    selectedFiles.remove(item.path);
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    selectAllButton.setText(R.string.restore_select_all);
                }
            });
        } else {
            for (FileEntry item : adapter.getItems()) {
                if (selectedItems.containsKey(item.path)) {
                    selectedItems.remove(item.path);
                    selectedFiles.remove(item.path);
                    deselectFolder(new File(item.path));
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    selectAllButton.setText(R.string.restore_select_all);
                }
            });
        }
        allSelected = false;
    }

    // The list is required by scanDirectory's signature but is discarded, since select mode never
    // fills it.
    private void scanFolderSelection(File folderPath, boolean isSelect) {
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        scanDirectory(folderPath, list, true, isSelect);
    }

    // Walks up the parents while each reports the same total space as the starting path; the last
    // ancestor still on that volume is returned as its mount root. For
    // /storage/sdcard1/Android/data/app/cache the walk stops below /storage once that parent
    // reports a different total. A null path returns null.
    private static String findMountRoot(File path) {
        if (path == null) return null;

        long totalSpace = path.getTotalSpace();
        File parent;

        while ((parent = path.getParentFile()) != null) {
            if (parent.getTotalSpace() != totalSpace) {
                break;
            }
            path = parent;
        }

        return path.getAbsolutePath();
    }

    // Uses the per-volume external cache folders, where index 0 is primary storage and later
    // entries are secondary volumes. Returns null when there are none, when the single volume is
    // missing or not mounted, or when it is emulated and primary is excluded. Otherwise it returns
    // the mount roots of primary (when requested or when it is the only one) and of each mounted
    // secondary; for primary plus one card with includePrimaryExternal false, only the card's root
    // comes back.
    public static List<String> getStorageRoots(Context context, boolean includePrimaryExternal) {
        File[] mounts = ContextCompat.getExternalCacheDirs(context);
        String vol;

        if (mounts == null || mounts.length == 0) {
            return null;
        } else if (mounts.length == 1) {
            File mount = mounts[0];
            if (mount == null) return null;

            vol = EnvironmentCompat.getStorageState(mount);
            if (!Environment.MEDIA_MOUNTED.equals(vol)) return null;
            if (!includePrimaryExternal && Environment.isExternalStorageEmulated()) return null;
        }

        List<String> roots = new ArrayList<String>();

        // A single non-emulated volume is returned even when includePrimaryExternal is false.
        if (includePrimaryExternal || mounts.length == 1) {
            roots.add(findMountRoot(mounts[0]));
        }

        for (int i = 1; i < mounts.length; i++) {
            File mount = mounts[i];
            if (mount == null) continue;

            vol = EnvironmentCompat.getStorageState(mount);
            if (Environment.MEDIA_MOUNTED.equals(vol)) {
                roots.add(findMountRoot(mounts[i]));
            }
        }

        // Callers only ever see null or a non-empty list.
        if (roots.isEmpty()) {
            return null;
        }
        return roots;
    }

    // The parent entry is dropped too, because the parent can no longer count as fully selected;
    // the select-mode scan then clears the folder's descendants. getParent may be null, and
    // removing a null key from a HashMap does nothing.
    private void deselectFolder(File folderPath) {
        try {
            String parentPath = folderPath.getParent();
            selectedItems.remove(parentPath);
            selectedItems.remove(folderPath.getAbsolutePath());
            scanFolderSelection(folderPath, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Row model for both adapters. It is an inner class, so instances need an activity
    // (StorageRootsPoster uses activity.new FileEntry).
    public class FileEntry {
        public String path;
        public String name;
        public boolean directory;

        /**
         * The query must already be lower-case, since only the path and name are lowered; "doc"
         * matches /sdcard/Docs/a.txt via the path.
         */
        public boolean matchesQuery(String query) {
            return path.toLowerCase().contains(query) || name.toLowerCase().contains(query);
        }

        public FileEntry(String path, String name, boolean dir) {
            this.path = path;
            this.name = name;
            this.directory = dir;
        }
    }

    // An empty query clears the search list with isExit true, so the "no files" text stays hidden.
    // Otherwise it filters only the rows of the folder currently shown in the main adapter, not
    // subfolders, and hides the main list.
    private void filterBySearch(String query) {
        if (query.isEmpty()) {
            updateSearchList(new ArrayList<FileEntry>(), false, true);
        } else {
            ArrayList<FileEntry> allItems = adapter.getItems();
            searchResults = new ArrayList<>();
            for (FileEntry entry : allItems) {
                if (entry.matchesQuery(query.toLowerCase())) {
                    searchResults.add(entry);
                }
            }
            recyclerView.setVisibility(View.GONE);
            updateSearchList(searchResults, false, false);
        }
    }

    // In search mode, only file rows that are neither selected nor backed up are added, with no
    // recursion. In browse mode, every unselected, non-backed-up row goes through selectFile,
    // which recurses into folders. Runs on a background thread from the select-all click.
    private void selectAll() {
        if (searchMode) {
            for (FileEntry item : searchAdapter.getItems()) {
                if (!selectedItems.containsKey(item.path) && !item.directory) {
                    String fileName = item.path.substring(item.path.lastIndexOf("/") + 1);
                    String fileSize = AppUtils.getFileLength(item.path);
                    String lastMod = AppUtils.getLastModifiedString(item.path);
                    int check = (lastMod + fileSize + fileName).hashCode();
                    String md5 = String.valueOf(check);
                    String destpath = drivePath;
                    String fullpath = destpath.endsWith("/") ? destpath : destpath + "/";
                    if (!adapter.isBackedUp(item.path)) {
                        selectedItems.put(item.path, false);
                        if (!item.directory) {
                            selectedFiles.add(item.path);
                        }
                    }
                }
            }
        } else {
            for (FileEntry item : adapter.getItems()) {
                if (!selectedItems.containsKey(item.path)) {
                    String fileName = item.path.substring(item.path.lastIndexOf("/") + 1);
                    String fileSize = AppUtils.getFileLength(item.path);
                    String lastMod = AppUtils.getLastModifiedString(item.path);
                    int check = (lastMod + fileSize + fileName).hashCode();
                    String md5 = String.valueOf(check);
                    String destpath = drivePath;
                    String fullpath = destpath.endsWith("/") ? destpath : destpath + "/";
                    if (!adapter.isBackedUp(item.path)) {
                        selectFile(new File(item.path));
                    }
                }
            }
        }
    }

    // isIdle true marks the storage-roots view posted by StorageRootsPoster, which hides the
    // upload controls through updateSelectAllButton and changes the menu through
    // invalidateOptionsMenu. Any exception is logged rather than thrown.
    void updateFileList(ArrayList<FileEntry> list, boolean isIdle) {
        try {
            adapter.setIdle(isIdle);
            adapter.setItems(list);
            adapter.updateCount();
            adapter.notifyDataSetChanged();
            refreshUploadState();
            updateSelectAllButton(true);
            invalidateOptionsMenu();
            if (list.size() > 0) {
                emptyText.setVisibility(View.INVISIBLE);
                selectAllButton.setEnabled(true);
            } else {
                emptyText.setText(R.string.no_files);
                emptyText.setVisibility(View.VISIBLE);
                selectAllButton.setText(R.string.restore_select_all);
                selectAllButton.setEnabled(false);
            }
            // This check runs last, so the button ends enabled only when the adapter has rows,
            // with its label matching allSelected.
            if (adapter.getCount() == 0) {
                selectAllButton.setText(R.string.restore_select_all);
                selectAllButton.setEnabled(false);
            } else {
                selectAllButton.setText(allSelected ? R.string.restore_deselect_all : R.string.restore_select_all);
                selectAllButton.setEnabled(true);
            }
        } catch (Exception ex) {
            AppLogger.appendLog(this, logTag + "setAdapterList Exception" + AppUtils.stackTraceToString(ex));
        }
    }

    // Adapter callback after a row is toggled. In search mode the count text is then overwritten
    // with the folder-inclusive total.
    @Override
    public void onSelectionChanged(boolean isSelect) {
        refreshUploadState();
        updateSelectAllButton(isSelect);
        if (searchMode) {
            refreshSelectionCount();
        }
    }

    // isExit marks a search that has just opened or been cleared, where an empty list should not
    // show "no files".
    void updateSearchList(ArrayList<FileEntry> list, boolean isIdle, boolean isExit) {
        searchAdapter.setIdle(isIdle);
        searchAdapter.setItems(list);
        searchAdapter.updateCount();
        searchAdapter.notifyDataSetChanged();
        refreshSelectionCount();
        if (list.size() <= 0 && !isExit) {
            emptyText.setText(R.string.no_files);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    // Dialogs are tagged "<num>_dialog", and any earlier dialog with the same tag is removed in
    // the same transaction, so only one is shown per number. It cannot be cancelled by the user.
    // An IllegalStateException, such as one from a transaction after state was saved, is only
    // printed.
    public void showProgressDialog(int num) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(num) + "_dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DialogFragment newFragment = null;

            newFragment = new OtpDialogFragment(num);
            newFragment.setCancelable(false);
            newFragment.show(ft, String.valueOf(num) + "_dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Does nothing when no dialog has the tag; every exception is ignored.
    public void dismissProgressDialog(int num) {
        try {
            DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(num) + "_dialog");
            if (frag != null) {
                frag.dismiss();
            }
        } catch (Exception e) {
        }
    }

    // Resets currentDir to primary storage and refreshes StorageUtils before loadStorageRoots
    // decides between the two-entry roots list and a direct listing. A StorageException while
    // reading the root is only printed.
    void resetToRootDirectory() {
        currentDir = new File("" + Environment.getExternalStorageDirectory());
        StorageUtils.refresh();
        String rootName = "";
        String rootPath = "";
        try {
            rootName = StorageUtils.getStorageRoot().getName();
            rootPath = StorageUtils.getStorageRoot().getPath();
        } catch (StorageException e) {
            e.printStackTrace();
        }
        rootName.equals("");
        loadStorageRoots();
    }

    // True only for folders that scanDirectory found to be fully backed up; plain selection does
    // not count here.
    @Override
    public boolean isPathSelected(String currentPath) {
        if (fullySelectedFolders.contains(currentPath)) {
            return true;
        }
        return false;
    }

    String storagePath;

    // Takes the first root from getStorageRoots with primary excluded, which is the secondary
    // volume, and cuts it at the first ":". The roots list is shown only if that path exists,
    // differs from currentDir and can be listed; otherwise, for example with no card (null list),
    // primary storage is titled and listed directly.
    public void loadStorageRoots() {
        List<String> pathList = getStorageRoots(OtherFilesSelectingActivity.this, false);
        storagePath = pathList == null ? null : pathList.get(0);
        if (storagePath != null && storagePath.contains(":"))
            storagePath = storagePath.substring(0, storagePath.indexOf(":"));
        if (storagePath != null && new File(storagePath).exists() && !storagePath.equals(currentDir.getAbsolutePath())) {
            File storageDirFile = new File(storagePath);

            // FilenameFilter to filter directories
            FilenameFilter dirFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    if (file.getPath().contains("com.dordero")) {
                        return false;
                    }
                    return file.isDirectory();
                }
            };

            // FilenameFilter to filter files
            FilenameFilter fileFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    return file.isFile();
                }
            };

            // Get the files and directories
            String[] folderNames = storageDirFile.list(dirFilter);
            String[] files = storageDirFile.list(fileFilter);
            // File.list returns null when the directory cannot be read, so a non-null result for
            // either folders or files is enough to show the roots view.
            if (folderNames != null || files != null) {
                headerText.setText("Storage");
                loadStorageRootsAsync(storagePath);
            } else {
                String title = getResources().getString(R.string.TITLE_INTERNAL_STORAGE);
                headerText.setText(title);
                loadDirectoryAsync(Environment.getExternalStorageDirectory());
            }
        } else {
            String title = getResources().getString(R.string.TITLE_INTERNAL_STORAGE);
            headerText.setText(title);
            loadDirectoryAsync(Environment.getExternalStorageDirectory());
        }
    }

    // The worker thread does no file work itself; StorageRootsLoader only posts StorageRootsPoster
    // back to the UI thread.
    private void loadStorageRootsAsync(String root) {
        loading = true;
        emptyText.setText(R.string.MESG_LOADING);
        new Thread(new StorageRootsLoader(this, root)).start();
    }

    // Runs on SelectiveBackupTask's background thread. The activity stays open when nothing was
    // queued, for example an empty selectedFiles.
    void startBackupAndFinish() {
        int total = backupSelectedFiles(getApplicationContext(), this.drivePath);
        if (total > 0)
            finish();
    }

    // Adapter callback that ignores marked-package paths, image and video types, and missing,
    // unreadable or empty files. Otherwise it toggles: a path not yet present and not backed up is
    // added with the given flag, and anything else is removed.
    @Override
    public void selectPath(String filePath, boolean isSelected) {
        if (filePath.contains("com.dordero"))
            return;
        String mimeType = AppUtils.getMimeType(filePath);
        if (mimeType.contains("image") || mimeType.contains("video")) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.canRead() || file.length() <= 0) {
            return;
        }
        if (!selectedItems.containsKey(filePath) && !adapter.isBackedUp(filePath))
            selectedItems.put(filePath, isSelected);
        else
            selectedItems.remove(filePath);
    }

    // Toggles a file in selectedFiles; directories and backed-up files are always removed from it
    // instead. In selectedItems a present path is removed and its parent is kept only if every
    // child of the parent is still a key, while an absent path is added with its directory flag.
    // The select-mode scan then applies isSelected to a folder's whole subtree.
    @Override
    public void markFile(File filePath, boolean isSelected) {
        if (!selectedFiles.contains(filePath.getAbsolutePath()) && !adapter.isBackedUp(filePath.getAbsolutePath()) && !filePath.isDirectory()) {
            selectedFiles.add(filePath.getAbsolutePath());
        } else {
            selectedFiles.remove(filePath.getAbsolutePath());
        }
        if (selectedItems.containsKey(filePath.getAbsolutePath())) {
            selectedItems.remove(filePath.getAbsolutePath());
            String parentPath = filePath.getParent();
            boolean isParentSelected = false;
            for (File file : new File(parentPath).listFiles()) {
                if (!selectedItems.containsKey(file.toString())) {
                    isParentSelected = false;
                    break;
                }
                isParentSelected = true;
            }
            if (!isParentSelected) {
                selectedItems.remove(parentPath);
            }
        } else {
            selectedItems.put(filePath.getAbsolutePath(), filePath.isDirectory());
        }

        scanFolderSelection(filePath, isSelected);
    }

    // A null path is never selected.
    @Override
    public boolean isSelected(String currentFile) {
        if (currentFile != null) {
            return selectedItems.containsKey(currentFile);
        } else {
            return false;
        }
    }

    // Clears one path from both structures without touching children or the parent.
    @Override
    public void deselectPath(String folderPath) {
        if (selectedItems.containsKey(folderPath))
            selectedItems.remove(folderPath);
        selectedFiles.remove(folderPath);
    }

    // Appends as-is; a path already in the list is added again.
    @Override
    public void onPathChecked(String filePath) {
        selectedFiles.add(filePath);
    }

    // In sync mode a worker thread refreshes the remote checksum list and then runs
    // backupSyncFiles, which closes the activity through finishHandler. Otherwise
    // SelectiveBackupTask runs on the serial executor, so its backups are queued behind other
    // serial tasks.
    @Override
    public void onResult(boolean newSerial, View convertView, int itemId, String path) {
        if (fromSync) {
            showProgressDialog(1);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    BackupUtility.fetchMd5List(drivePath, getApplicationContext(), false);
                    backupSyncFiles(getApplicationContext(), drivePath);
                }
            };
            new Thread(runnable).start();
        } else {
            new SelectiveBackupTask(this).executeOn(BackgroundTask.SERIAL_EXECUTOR, new File[0]);
        }
    }

    // Shows the progress dialog, fetches the remote listing on a background thread, and then, on
    // the UI thread, installs checksumIndex into both adapters before showing the roots, so the
    // first listing is built after the index is in place.
    private class BrowseFolderTask extends BackgroundTask<Void, Void, Void> {
        private void applyLoadedData() {
            adapter.setStore(checksumIndex);
            searchAdapter.setStore(checksumIndex);
            dismissProgressDialog(1);
            showRootDirectory();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This local shadows the activity's currentDir field.
            String currentDir = drivePath;
            fetchRemoteFolder(OtherFilesSelectingActivity.this, currentDir);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            applyLoadedData();
            super.onPostExecute(result);
        }
    }

    // doInBackground queues the selected files and may finish the activity; onPostExecute then
    // clears the local file hashes on the UI thread.
    public class SelectiveBackupTask extends BackgroundTask<File, Void, String> {
        private OtherFilesSelectingActivity activity;

        public SelectiveBackupTask(OtherFilesSelectingActivity cl) {
            this.activity = cl;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(File... params) {
            startBackupAndFinish();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            BackupUtility.clearLocalFileHashes();
        }
    }

    // For every selected path, inserts an upload row through the content provider and a file
    // record, then enqueues the upload job. It returns how many paths were processed, which is
    // selectedFiles.size(), or 0 when the list is null.
    public int backupSelectedFiles(Context context, String serverDir) {
        int totalOtherFiles = 0;
        if (selectedFiles != null) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                String selectedFilePath = selectedFiles.get(i);
                String fileName = selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1);
                String fileSize = AppUtils.getFileLength(selectedFilePath);
                String lastMod = AppUtils.getLastModifiedString(selectedFilePath);
                // The value stored as md5 is the decimal String.hashCode of modified-time string +
                // size + name, for example the hash of "L120a.txt" for lastMod "L", size "120",
                // name a.txt; it may be negative.
                int check = (lastMod + fileSize + fileName).hashCode();
                String md5 = String.valueOf(check);

                String destpath = serverDir;
                // Joins without doubling the slash: serverDir "/" gives "/a.txt", and "/Docs"
                // gives "/Docs/a.txt".
                String fullpath = destpath.endsWith("/") ? destpath + fileName : destpath + "/" + fileName;
                AppUtils.containsItem(context, fullpath, md5);
                String uploadlocation = "x";
                String uploaddate = AppUtils.getLastModifiedString(selectedFilePath);
                String isphoto = "0";
                String uploadstatus = "0";
                String filemime = "2";

                ContentValues values = new ContentValues();
                values.put("uploadfilename", fileName);
                values.put("uploadfilepath", selectedFilePath);
                values.put("uploaddestpath", serverDir);
                values.put("uploadfileornt", "" + 90 + "");
                values.put("uploadfilesize", fileSize);
                values.put("uploaddatetime", uploaddate);
                values.put("uploadfilemd5", md5);
                values.put("uploadlocation", uploadlocation);
                values.put("isphoto", isphoto);
                values.put("uploadfilemime", filemime);
                values.put("uploadstatus", uploadstatus);
                getApplicationContext().getContentResolver().insert(MyIDriveOnlineProvider.selectiveUploadInfoUri, values);

                String checkStr = AppUtils.lookupValue(context, fileName, serverDir, false);
                // The stored value is taken as the last version, so "3" gives version 4, and null
                // or "" gives 1; a non-numeric value makes parseInt throw NumberFormatException.
                int version = (checkStr != null && !checkStr.equals("")) ? Integer.parseInt(checkStr) + 1 : 1;

                // Fields are positional, so the order matters to insertFileRecord: index 4 holds
                // the version, 17 the checksum string, 19 the server folder.
                ArrayList<String> fileMetadata = null;
                fileMetadata = new ArrayList<String>();
                fileMetadata.add(0, fileName);
                fileMetadata.add(1, "1");
                fileMetadata.add(2, fileSize);
                fileMetadata.add(3, serverDir);
                fileMetadata.add(4, String.valueOf(version));
                fileMetadata.add(5, uploaddate);
                fileMetadata.add(6, AppUtils.formatDate("yyyy-MM-dd"));
                fileMetadata.add(7, "0");
                fileMetadata.add(8, "N");
                fileMetadata.add(9, "0");
                fileMetadata.add(10, "0");
                fileMetadata.add(11, "folder");
                fileMetadata.add(12, fileName);
                fileMetadata.add(13, "noname");
                fileMetadata.add(14, uploaddate);
                fileMetadata.add(15, uploaddate);
                fileMetadata.add(16, "");
                fileMetadata.add(17, md5);
                fileMetadata.add(18, "new");
                fileMetadata.add(19, serverDir);
                AppUtils.insertFileRecord(fileMetadata, getApplicationContext());

                totalOtherFiles = totalOtherFiles + 1;

                Intent serviceIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                // Enqueued once per file, always with job id 99002.
                GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99002);
            }
        }
        AppLogger.appendLog(getApplicationContext(), "====> OtherFilesSelectingActivity -> backupOtherFiles2_selective() Total Other files selected for selective Root upload <=== totalOtherFiles :: " + totalOtherFiles);
        return totalOtherFiles;
    }

    // Runs on the worker thread from onResult, after the image and video path-to-id maps are
    // built. Each file gets the same hash-based checksum as backupSelectedFiles. A file whose name
    // and server folder already have an entry with status "0" is skipped entirely; otherwise an
    // upload row and a download record are inserted and the sync job is enqueued. Afterwards
    // finishHandler closes the activity whatever the count.
    public void backupSyncFiles(Context context, String serverDir) {
        int totalOtherFiles = 0;

        BackupUtility.mapImagePathsToIds(context);
        BackupUtility.mapVideoPathsToIds(context);

        for (int i = 0; i < selectedFiles.size(); i++) {
            String selectedFilePath = selectedFiles.get(i);

            String fileName = selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1);

            String mimeType = AppUtils.getMimeType(fileName);

            String fileSize = AppUtils.getFileLength(selectedFilePath);

            // Strips "/name" to get the folder: /sdcard/Docs/a.txt gives /sdcard/Docs, and the
            // last segment Docs.
            String parentPath = selectedFilePath.replace("/" + fileName, "");
            String folderName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
            String uploaddate = AppUtils.getLastModifiedString(selectedFilePath);

            String lastMod = AppUtils.getLastModifiedString(selectedFilePath);
            int check = (lastMod + fileSize + fileName).hashCode();
            String md5 = String.valueOf(check);

            String uploadlocation = "x";
            String uploadstatus = "0";
            String isphoto = "0";
            String filemime = "2";

            ContentValues values = new ContentValues();
            values.put("uploadfilename", fileName);
            values.put("uploadfilepath", selectedFilePath);
            values.put("uploaddestpath", serverDir);
            values.put("uploadfileornt", "" + 90 + "");
            values.put("uploadfilesize", fileSize);
            values.put("uploaddatetime", uploaddate);
            values.put("uploadfilemd5", md5);
            values.put("uploadlocation", uploadlocation);
            values.put("isphoto", isphoto);
            values.put("uploadfilemime", filemime);
            values.put("uploadstatus", uploadstatus);

            // The skip check runs before either insert, so a skipped file leaves no rows and is
            // not counted.
            boolean isFileExists = AppUtils.checkEntry(context, fileName, serverDir, "0");
            if (isFileExists) {
                continue;
            } else {
                AppUtils.insertRecord(values, context);
            }

            ArrayList<String> fileMetadata = null;
            fileMetadata = new ArrayList<String>();
            fileMetadata.add(0, fileName);
            fileMetadata.add(1, "1");
            fileMetadata.add(2, fileSize);
            fileMetadata.add(3, serverDir);
            fileMetadata.add(4, "1");
            fileMetadata.add(5, uploaddate);
            fileMetadata.add(6, AppUtils.formatDate("yyyy-MM-dd"));
            fileMetadata.add(7, "0");
            fileMetadata.add(8, "N");
            fileMetadata.add(9, "0");
            fileMetadata.add(10, "0");
            fileMetadata.add(11, "folder");
            fileMetadata.add(12, fileName);
            fileMetadata.add(13, "noname");
            fileMetadata.add(14, uploaddate);
            fileMetadata.add(15, uploaddate);
            // This layout differs from backupSelectedFiles: the checksum sits at 16, "new" at 17
            // and the local path at 18, with version fixed at "1".
            fileMetadata.add(16, md5);
            fileMetadata.add(17, "new");
            fileMetadata.add(18, selectedFilePath);
            AppUtils.insertDownloadRecord(fileMetadata, getApplicationContext());

            totalOtherFiles = totalOtherFiles + 1;

            Intent serviceIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
            SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99003);
        }
        AppLogger.appendLog(getApplicationContext(), "====> OtherFilesSelectingActivity -> backupSyncOtherFiles() Total Other files selected for selective SYNC upload <=== totalOtherFiles :: " + totalOtherFiles);
        // Posted rather than calling finish() directly, since this runs off the main thread.
        finishHandler.sendEmptyMessage(0);
    }

    // With an empty history, drops the selection, reports RESULT_CANCELED and finishes. Otherwise
    // it pops the top entry, restores its title, and reloads it ("/" reloads the storage roots).
    // Then lastPath, the folder just left, keeps its selected entry only if every child is still
    // in selectedItems. lastPath is not updated here, so it remains the last folder opened from
    // the main list.
    public void navigateBack() {
        try {
            if (pathHistory.isEmpty()) {
                releaseSelection();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                FileEntry last = pathHistory.get(pathHistory.size() - 1);
                String previousPath = last.path;
                String previousTitle = last.name;
                headerText.setText(previousTitle);
                if (previousPath.equalsIgnoreCase("/")) {
                    resetToRootDirectory();
                } else {
                    loadDirectoryAsync(new File(previousPath));
                }
                pathHistory.remove(pathHistory.size() - 1);

                if (selectedItems.containsKey(lastPath)) {
                    boolean isParentSelected = false;
                    for (File file : new File(lastPath).listFiles()) {
                        if (!selectedItems.containsKey(file.toString())) {
                            isParentSelected = false;
                            break;
                        }
                        isParentSelected = true;
                    }
                    if (!isParentSelected) {
                        selectedItems.remove(lastPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns true for every key, so no key reaches default handling. Back either closes search,
    // with the same steps as the collapse listener but without invalidateOptionsMenu, or goes one
    // level up.
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchMode) {
                searchMode = false;
                searchExpanded = false;
                searchCollapsed = true;
                if (searchLayoutView != null && searchLayoutView.getParent() != null) {
                    searchContainer.removeView(searchLayoutView);
                }
                recyclerView.setVisibility(View.VISIBLE);
                refreshUploadState();
                if (emptyText.getVisibility() == View.VISIBLE) {
                    emptyText.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
            } else {
                navigateBack();
            }
        }
        return true;
    }

    // Picks sync or backup credentials from preferences, encrypts a non-empty private key, posts
    // to the server's folder-listing endpoint and reads the whole reply. On a SUCCESS reply it
    // loads local checksum rows for drivePath into checksumIndex, removes each one the server also
    // lists, records server entries not known locally, and passes the leftovers to updateEntry.
    // Protocol and I/O errors show a toast, and other errors are logged.
    public void fetchRemoteFolder(Context context, String drivePath) {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String userName = "";
        String password = "";
        String hostName = "";
        String destPath = "";
        String pvtKey = "";
        if (fromSync) {
            userName = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");
            hostName = prefs.getString("idrive_sync_server_address", "");
        } else {
            userName = prefs.getString("username", "");
            password = prefs.getString("password", "");
            hostName = prefs.getString("servername", "");
        }
        pvtKey = prefs.getString("encpassword", "");
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            pvtKey = AppUtils.encryptPassword(getApplicationContext(), pvtKey);
        }
        destPath = drivePath;
        InputStream inputStream = null;
        String strURL = "https://" + hostName + "/sc/evs/browseFolder";
        try {
            inputStream = postBrowseRequest(strURL, userName, password,
                    pvtKey, destPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[8000];
            int bytesRead = 0;
            // Reads in 8000-byte chunks until read returns -1.
            while ((bytesRead = inputStream.read(byteBuffer)) >= 0) {
                baos.write(byteBuffer, 0, bytesRead);
            }
            byte[] bytesResult = baos.toByteArray();
            String response = new String(bytesResult, "UTF-8");
            if (response.trim().equals("")) {
                getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                ResponseParser rp = new ResponseParser(8, context);
                rp.parseXmlString(response);
                String messgCode = rp.getMessage();
                if (messgCode.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> menuItems = rp
                            .getResults();
                    Cursor cursor = AppUtils.queryCursor(context, drivePath);
                    try {
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // Paths are lower-cased so folder keys compare case-insensitively
                                // with destPath below.
                                String filePath = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
                                String folderPath = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                                String md5Value = cursor.getString(cursor.getColumnIndex("md5filechecksum"));

                                checksumIndex.addMapping(md5Value, filePath);

                                ArrayList<String> filesList = null;
                                // Builds folder → list of checksums: two rows under /docs with c1
                                // and c2 give "/docs" → [c1, c2].
                                if (checksumIndex.hasList(folderPath)) {
                                    filesList = checksumIndex.findList(folderPath);
                                    filesList.add(md5Value);
                                } else {
                                    filesList = new ArrayList<String>();
                                    filesList.add(md5Value);
                                }
                                checksumIndex.replaceList(folderPath, filesList);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    String folder, fullPath, chk;
                    // The first parsed result is always skipped, as is any entry whose restype is
                    // "0".
                    for (int i = 0; i < menuItems.size(); i++) {
                        if (i == 0) {
                            continue;
                        }
                        Hashtable<String, String> myItem = menuItems.get(i);
                        String restype = myItem.get("restype");
                        if (restype.equals("0")) {
                            continue;
                        }
                        chk = myItem.get("chk");
                        String resname = myItem.get("resname");
                        fullPath = destPath.endsWith("/") ? destPath + resname : destPath + "/" + resname;
                        // Only the lower-cased destPath is looked up, so only local rows whose
                        // common path equals drivePath ignoring case can be matched.
                        folder = destPath.toLowerCase();

                        if (checksumIndex.hasList(folder)) {
                            ArrayList<String> filesList = checksumIndex.findList(folder);
                            int checkMD5 = filesList.indexOf(chk);
                            // With "/docs" → [c1, c2] and the server listing c1, the list becomes
                            // [c2] and nothing is inserted; a server checksum c3 found in no list
                            // is written with insertMd5Record.
                            if (checkMD5 != -1) {
                                filesList.remove(checkMD5);
                                checksumIndex.replaceList(folder, filesList);
                                // Emptied lists are removed so listCount counts only folders with
                                // unmatched local checksums.
                                if (checksumIndex.findList(folder).size() == 0) {
                                    checksumIndex.removeList(folder);
                                }
                                continue;
                            }
                        }
                        AppUtils.insertMd5Record(fullPath, chk, destPath, context);
                    }
                    // Remaining checksums are local records the server did not list; each goes to
                    // updateEntry with its folder.
                    if (checksumIndex.listCount() > 0) {
                        for (String folderName : checksumIndex.listKeys()) {
                            ArrayList<String> filesList = checksumIndex.findList(folderName);
                            for (String str : filesList) {
                                AppUtils.updateEntry(context, str, folderName);
                            }
                        }
                    }
                } else {
                    getResources().getString(R.string.ERROR_NO_RESPONSE);
                    if (AppUtils.isNetworkConnected(context)) {
                        AppUtils.reportServerError(context, strURL, "Error : "
                                + response, "true");
                    }
                }
            }
        } catch (ClientProtocolException e) {
            AppUtils.showToast2(OtherFilesSelectingActivity.this, getResources().getString(R.string.ERROR_CLIENTPROTOCOL));
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so a missing message still shows
            // the toast.
            if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
                AppUtils.showToast2(OtherFilesSelectingActivity.this, getResources().getString(R.string.server_error_connection_msg));
            }
        } catch (Exception e) {
            AppLogger.appendLog(this, logTag + "getBrowseFolder call exception" + AppUtils.stackTraceToString(e));
            e.getStackTrace();
        } finally {
            // inputStream is still null when the request failed; the resulting exception is
            // swallowed here.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    // Pushes a history entry and opens the clicked folder. In the roots view the entry is ("/",
    // "Storage"), so Back returns to the roots. Otherwise it is the clicked item's parent with the
    // current title: clicking /sdcard/Docs under header "Internal" pushes ("/sdcard", "Internal").
    // In search mode the header and lastPath stay unchanged and, since searchMode is still on, the
    // listing lands in the search list.
    @Override
    public void onItemClicked(int position) {
        if (searchMode) {
            FileEntry entry = searchAdapter.getItems().get(position);
            // The cast requires the header text to be a String.
            String previousTitle = (String) headerText.getText();
            String filePath = entry.path;
            if (searchAdapter.isIdle()) {
                pathHistory.add(new FileEntry("/", "Storage", true));
            } else {
                int index = filePath.lastIndexOf("/");
                String previousPath = filePath.substring(0, index);
                pathHistory.add(new FileEntry(previousPath, previousTitle, true));
            }
            loadDirectoryAsync(new File(filePath));
        } else {
            FileEntry entry = adapter.getItems().get(position);
            String previousTitle = (String) headerText.getText();
            String filePath = entry.path;
            if (adapter.isIdle()) {
                pathHistory.add(new FileEntry("/", "Storage", true));
            } else {
                int index = filePath.lastIndexOf("/");
                String previousPath = filePath.substring(0, index);
                pathHistory.add(new FileEntry(previousPath, previousTitle, true));
            }
            headerText.setText(entry.name);
            lastPath = filePath;
            loadDirectoryAsync(new File(filePath));
        }
    }

    // Routes clicks from select-all, the permission button, upload and the search close button.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_select_all:
                new BackgroundTask<String, String, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgressDialog(1);
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // Chooses based on allSelected at click time; the work runs off the UI
                        // thread behind the progress dialog.
                        if (!allSelected) {
                            selectAll();
                        } else {
                            clearSelection();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        dismissProgressDialog(1);
                        if (searchMode) {
                            refreshUploadState();
                        } else {
                            refreshUploadState();
                            // updateSelectAllButton then recomputes allSelected and the label from
                            // the new selection.
                            if (!allSelected) {
                                onSelectionChanged(true);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        super.onPostExecute(result);
                    }
                }.execute();
                break;
            case R.id.permission_turn_on:
                AppUtils.openAppSettings(OtherFilesSelectingActivity.this);
                break;
            case R.id.id_upload:
                // Opens the upload menu with this activity passed in; choosing an option comes
                // back through onResult.
                AppUtils.showMenu(getApplicationContext(), null, 0, OtherFilesSelectingActivity.this, "");
                break;
            case R.id.search_close_btn:
                // The query is cleared only when the field holds something other than the hint
                // text.
                if (searchView != null && !searchEditText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.search_hint))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    searchView.requestFocus();
                    searchEditText.setText("");
                    updateSearchList(new ArrayList<FileEntry>(), false, true);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the base activity's onCreate overload that also takes the class name.
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.otherfiles_selective_backupall);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            drivePath = extras.getString("drivepath");
            driveName = extras.getString("drivename");
            launchedFrom = extras.getString("launchedFrom");
            fromSync = extras.getBoolean("isFromSync");
        }
        if (launchedFrom == null) {
            launchedFrom = "";
        }
        // A missing or empty drivePath becomes "/", and a "/" path always shows the name "Home".
        if (drivePath == null || drivePath.equalsIgnoreCase("")) {
            drivePath = "/";
        }
        if (driveName == null || driveName.equalsIgnoreCase("")) {
            driveName = "Home";
        }
        if (drivePath.equalsIgnoreCase("/")) {
            driveName = "Home";
        }
        headerText = (TextView) findViewById(R.id.header_text_other_files);
        selectedCountText = findViewById(R.id.selected_count);
        emptyText = findViewById(R.id.empty);
        uploadButton = findViewById(R.id.id_upload);
        selectAllButton = findViewById(R.id.id_select_all);
        selectAllButton.setOnClickListener((OnClickListener) this);
        uploadButton.setOnClickListener((OnClickListener) this);
        uploadButton.setEnabled(false);
        uploadButton.setText(R.string.uploadtext);
        emptyText.setVisibility(View.INVISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchContainer = (FrameLayout) findViewById(R.id.relative_layout);
        // Both adapters start with no rows and share drivePath and fromSync; searchAdapter is
        // attached to its list only when search opens.
        adapter = new OtherFilesSelectAdapter(this, null, drivePath, fromSync);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        searchAdapter = new OtherFilesSelectAdapter(this, null, drivePath, fromSync);
        // The labelled block lets the permission check jump past the loading steps with break
        // rootDir, leaving only the permission message and settings button visible.
        rootDir:
        {
            permissionButton = (Button) findViewById(R.id.permission_turn_on);
            permissionButton.setVisibility(View.GONE);
            permissionButton.setOnClickListener((OnClickListener) this);

            backupHeader = (LinearLayout) findViewById(R.id.id_backup_header);
            emptyText.setVisibility(View.VISIBLE);
            if (!PermissionChecker.INSTANCE.checkCategoryArray(OtherFilesSelectingActivity.this, PermissionType.MANAGE_STORAGE)) {
                emptyText.setText(R.string.no_permission_other_files);
                emptyText.setTextSize(15);
                emptyText.setTypeface(null, Typeface.NORMAL);
                permissionButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                headerText.setText(R.string.storage);
                break rootDir;
            }
            // Controls stay hidden until the first listing arrives, and updateSelectAllButton
            // decides when to show them.
            emptyText.setTextSize(16);
            emptyText.setTypeface(null, Typeface.BOLD);
            uploadButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            backupHeader.setVisibility(View.GONE);
            permissionButton.setVisibility(View.GONE);
            if (initialLoadNeeded) {
                browseTask = new BrowseFolderTask();
                browseTask.executeOn(BackgroundTask.PARALLEL_EXECUTOR);
            } else {
                showRootDirectory();
            }
        }
    }

    // Builds the SearchView in code and sets it as the search item's action view. Opening search
    // enters searchMode, hides cancel and clear, inflates the search layout into searchContainer
    // and swaps it for the main list. Each query change or submit filters the current folder's
    // rows, and collapsing restores the main list.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timeline_search, menu);
        searchView = new SearchView(actionBar.getThemedContext());
        searchView.setQueryHint(getResources().getString(R.string.otherfiles_search_hint));

        searchMenuItem = menu.findItem(R.id.action_search);

        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchEditText.setThreshold(3);
        searchEditText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        searchEditText.setSingleLine(true);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.search_query_size));
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setOnFocusChangeListener(this);
        searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseButton.setOnClickListener(this);
        MenuItemCompat.setShowAsAction(searchMenuItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchMenuItem, searchView);
        recyclerView.setVisibility(View.VISIBLE);
        if (searchMenuItem != null) {
            // Re-reads the action view just set, so the listeners below attach to the view the
            // menu item actually holds.
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnSearchClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMode = true;
                    searchCollapsed = false;
                    searchLayoutView = v;
                    menu.findItem(R.id.cancel_otherfiles).setVisible(false);
                    menu.findItem(R.id.clear).setVisible(false);
                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    searchLayoutView = mInflater.inflate(R.layout.otherfiles_serach_layout, null, true);
                    searchContainer.addView(searchLayoutView);

                    searchRecyclerView = (RecyclerView) searchLayoutView.findViewById(R.id.recyclerViewSearch);
                    searchRecyclerView.setLayoutManager(new LinearLayoutManager(OtherFilesSelectingActivity.this));

                    recyclerView.setVisibility(View.GONE);
                    searchRecyclerView.setAdapter(searchAdapter);
                    // Starts with an empty result list and isExit true so no "no files" text
                    // appears on open.
                    updateSearchList(new ArrayList<FileEntry>(), false, true);
                }
            });

            // Both callbacks read the edit text instead of their argument and filter only while
            // searchMode is on.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    String str = searchEditText.getText().toString();
                    if (searchMode) {
                        filterBySearch(str);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    String str = searchEditText.getText().toString();
                    if (searchMode) {
                        filterBySearch(str);
                    }
                    return true;
                }
            });
        }
        // Collapsing repeats the Back-key exit from search and also rebuilds the menu.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchMode = false;
                searchExpanded = false;
                searchCollapsed = true;
                if (searchLayoutView != null && searchLayoutView.getParent() != null) {
                    searchContainer.removeView(searchLayoutView);
                }
                recyclerView.setVisibility(View.VISIBLE);
                if (emptyText.getVisibility() == View.VISIBLE) {
                    emptyText.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                return true;
            }
        });

        return true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    // Only the IME search action filters, and only with non-empty text; returning false leaves the
    // rest of the IME handling in place.
    @Override
    public boolean onEditorAction(TextView view, int keyCode, KeyEvent event) {
        if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
            searchEditText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            searchEditText.setSingleLine(true);
            searchEditText.setMaxLines(1);
            String searchText = searchEditText.getText().toString();
            if (!searchText.isEmpty()) {
                filterBySearch(searchText);
            }
            return false;
        }
        return false;
    }

    // Home goes up one level like Back; cancel drops the selection and finishes with
    // RESULT_CANCELED; clear runs clearSelection on the UI thread.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            navigateBack();
        } else if (itemId == R.id.cancel_otherfiles) {
            releaseSelection();
            setResult(RESULT_CANCELED);
            finish();
        } else if (itemId == R.id.clear) {
            clearSelection();
        }
        return true;
    }

    // The search item is hidden in either case, cancel shows only outside the roots view, and
    // clear is always hidden.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (adapter.isIdle()) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.cancel_otherfiles).setVisible(false);
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.cancel_otherfiles).setVisible(true);
            if (selectedItems != null)
                selectedItems.size();
        }
        menu.findItem(R.id.clear).setVisible(false);

        return true;
    }

    // Leaves selectedItems null, so in this class it is called only right before finish().
    public void releaseSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Form-encodes the user id, password, private key and path, then POSTs them over HTTPS through
    // the app's SSL socket factory. Any certificate setup failure becomes an IOException with a
    // localized message. A gzip reply is wrapped in GZIPInputStream. The caller must close the
    // returned stream, and an IOException without a message is rethrown with the connection error
    // text.
    private InputStream postBrowseRequest(String urlPath, String userName,
                                          String password, String pvtKey, String destDir) throws IOException {
        InputStream responseStream = null;
        try {
            String postData = "uid=" + URLEncoder.encode(userName, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&pvtkey"
                    + "=" + URLEncoder.encode(pvtKey, "UTF-8") + "&"
                    + "p=" + URLEncoder.encode(destDir, "UTF-8");
            URL url = new URL(urlPath);
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(getApplicationContext());
                httpsConn.setSSLSocketFactory(sslSocketFactory);
            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httpsConn.setRequestProperty("Accept-Encoding", "gzip");
            httpsConn.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + AppUtils.getVersionName(this)
                            + ")");
            httpsConn.setUseCaches(false);
            httpsConn.setDoInput(true);
            httpsConn.setDoOutput(true);

            // Send POST output.
            DataOutputStream printout = new DataOutputStream(
                    httpsConn.getOutputStream());
            printout.writeBytes(postData);
            printout.flush();
            printout.close();
            responseStream = httpsConn.getInputStream();
            // getContentEncoding is read after getInputStream, when the response headers are
            // available, and is null if the server sent none.
            String contentEncoding = httpsConn.getContentEncoding();
            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(AppUtils.getNoInternetMessage(getApplicationContext()));
        } catch (IOException e) {
            String mesg = e.getMessage();
            if (mesg != null) {
                throw new IOException(mesg);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }

        }
        return responseStream;
    }
}
