/*
 * Lets the user browse device storage, pick non-media files for backup, and see which files the
 * server already holds. On resume, a background task loads the server's checksums for the Other
 * Files area into md5Tree. It does this either through the search API or by syncing the MD5 tree
 * into a local table and reading it back. Both adapters compare each local item's key (the hash of
 * date + size + name) against that store. Folder listings run on worker threads through
 * browseDirectory and are published on the UI thread, with a breadcrumb stack driving back
 * navigation. Selections live in selectionMap, keyed by absolute path, and uploadSelected
 * reconciles them with pending upload rows before finishing with a result.
 */
package com.dordero.android.idriveonline.activities;

import app.adapters.OtherFilesBackupAdapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import permission.PermissionChecker;
import permission2.PermissionType;
import storage.StorageUtils;
import app.permission.PermissionUtils;
import app.upload2.BucketDedupCreator;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;

/**
 * The activity is its own click, editor and focus listener and also the adapters' selection
 * callback, so every selection change made in a row comes back into selectionMap through the
 * overrides below.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class OtherFilesListingActivity extends IDriveActivity
		implements View.OnClickListener, OtherFilesBackupAdapter.BackupFileListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {
	// Prefix for every log line this class writes through AppLogger.
	static String LOG_TAG = "OtherFilesListingActivity ----->> ";
	private RecyclerView recyclerView = null;
	private OtherFilesBackupAdapter adapter = null;
	private TextView headerText = null;
	private TextView selectedCountText = null;
	// Toggle state of the select-all button. False means the next press selects and true means it
	// deselects. It is set by updateSelectAllButton and cleared by deselectAll.
	private boolean allSelected = false;
	// Stays true until the first browseDirectory call finishes restoring pending paths. onResume
	// uses it to choose between running MetadataLoadTask and only refreshing the listing.
	boolean firstLoad = true;
	// Absolute paths already waiting in the upload table with status "3" and mime value 7, loaded
	// on the first browse. uploadSelected diffs the current selection against them.
	ArrayList<String> pendingUploadPaths = null;
	private SharedPreferences preferences = null;
	// Read from preferences in onCreate. "yes" drops the device folder from every remote path
	// built for comparisons and uploads.
	private String dedupSetting = "no";
	private boolean loading = false;
	private MetadataLoadTask metadataTask = null;
	// Breadcrumbs pushed by onItemClicked and popped by handleBack. An entry with path "/" means
	// the storage root list, any other path is a folder to reload, and the entry's name restores
	// the header text.
	private ArrayList<FileItem> navigationStack = new ArrayList<FileItem>();
	private File rootDirectory = new File("" + Environment.getExternalStorageDirectory());
	private Button uploadButton = null;
	private Button selectAllButton = null;
	private TextView emptyText = null;
	private String drivePath = null;
	private String driveName = null;
	private String launchedFrom = "";
	private Button permissionButton = null;
	// Maps checksums to lowercased remote paths. It is filled by MetadataLoadTask, or replaced in
	// searchFilesOnServer, and applyLoadedData gives it to both adapters.
	StringListStore md5Tree = new StringListStore();
	// Scratch values reused by updateSelectAllButton and selectAllItems while they compute each
	// item's key. They carry nothing between calls.
	private String fileDate = "";
	private String fileSize = "";
	private String fileKeySource = "";
	private String fileKey = "";
	// Device identifier read once in onCreate. It is the top-level remote folder whenever
	// dedupSetting is not "yes".
	private String deviceFolderName;
	// True while the search overlay is shown. Most methods then work on searchAdapter instead of
	// adapter.
	private boolean searchMode = false;
	private ActionBar actionBar = null;
	private boolean searchExpanded = false;
	private boolean searchCollapsed = false;
	// Selection state keyed by absolute local path. The value marks the kind: true for folders and
	// false for files. Counts and uploads take only false entries, and folder entries serve as
	// markers for the tree checks. The map is read and written both from the UI thread and from
	// worker threads.
	HashMap<String, Boolean> selectionMap = new HashMap<String, Boolean>();
	String secondarySdCardPath;
	private View searchLayoutView;
	private RecyclerView searchRecyclerView;
	OtherFilesBackupAdapter searchAdapter = null;
	private SearchView searchView;
	private LinearLayout backupHeader;
	private FrameLayout rootLayout;
	private MenuItem menuSearchItem;
	private AutoCompleteTextView searchEditText;
	private ImageView searchCloseButton;
	ArrayList<FileItem> searchResults = null;
	// Folders whose cached key count equals their direct child count, collected during
	// browseDirectory. isPathSelected reports membership in this set to the adapter.
	private Set<String> autoSelectedFolders = new HashSet<String>();
	// Folder last opened from the main list. handleBack drops this folder's marker when not all of
	// its children are still selected.
	private String currentPath ="";


	// Loads the server's checksum state off the UI thread before the first listing, under progress
	// dialog 1, then hands the result to both adapters.
	private class MetadataLoadTask extends BackgroundTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(1);

		}

		@Override
		protected Void doInBackground(Void... params) {
			// When dedup is "no", the remote root gets the device folder as prefix; for example,
			// device "Pixel" gives "/Pixel/Other Files". With "yes" the root stays "/Other Files".
			String deviceNameStr = "";
			String selectedDedupSetting = preferences.getString("dedup", "no");
			if (selectedDedupSetting.equalsIgnoreCase("no")) {
				deviceNameStr = "/" + AppUtils.getDeviceIdentifier(getApplicationContext());
			}
			String pathStr = deviceNameStr + "/Other Files";
			// There are two modes. In one, the search API fills md5Tree directly. In the other,
			// the local checksum table is synced with the server and then read back.
			if (AppUtils.isNewBackupApproach(getApplicationContext())) {
			//Call search API from Backend
			searchFilesOnServer(OtherFilesListingActivity.this, pathStr);
			}else {
				Cursor cursor = AppUtils.queryCursor(OtherFilesListingActivity.this, pathStr);
				try {
					// The row count is sent to the server as text, and it is "0" when the cursor
					// is null or empty.
					int cursorCount = 0;
					if (cursor != null){
						cursorCount = cursor.getCount();
					}
					if (cursorCount > 0) {
						syncMd5Tree(pathStr, getApplicationContext(), "" + cursorCount, cursor);
					}
					else{
						syncMd5Tree(pathStr, getApplicationContext(), "0",cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// A second query is needed because syncMd5Tree may insert or update rows and
				// closes the first cursor. This query reads the fresh rows into md5Tree,
				// lowercasing paths to match the lookup keys built elsewhere.
				Cursor cursor1 = AppUtils.queryCursor(OtherFilesListingActivity.this, pathStr);
				try {
					if(cursor1 != null && cursor1.getCount() > 0){
						cursor1.moveToFirst();
						do {
							String filePath = cursor1.getString(cursor1.getColumnIndex("md5filepath"))
									.toLowerCase();
							String md5Checksum = cursor1.getString(cursor1.getColumnIndex("md5filechecksum"));
							md5Tree.addMapping(md5Checksum, filePath);
						} while (cursor1.moveToNext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor1 != null) {
						cursor1.close();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, so the adapters and dialogs can be
			// touched here.
			applyLoadedData();
			super.onPostExecute(result);
		}

		private void applyLoadedData() {
			// Both adapters share one store, so the list view and the search view agree. The
			// listing is reloaded only after this point, so the first rows are drawn with the
			// server state already known.
			adapter.setStore(md5Tree);
			searchAdapter.setStore(md5Tree);
			dismissProgress(1);
			refreshListing();
		}
	}

	// Marks loading, shows the loading text, and hands the storage root path to a DirectoryScanner
	// run on a new thread.
	private void loadStorageRoot(String storagePathStr) {
		loading = true;
		AppLogger.appendLog(this, LOG_TAG + "storageRootListing() called");
		emptyText.setText(R.string.MESG_LOADING);
		new Thread(new DirectoryScanner(this, storagePathStr)).start();
	}


	
	// Records the item itself (true for a folder, false for a file), then walks its subtree in
	// scan mode to select every descendant that is not backed up. For a plain file the walk finds
	// nothing, because File.list returns null for non-directories.
	private void selectFile(File rootFile) {
		String rootPath = rootFile.getAbsolutePath();
		if(!selectionMap.containsKey(rootPath)){
			selectionMap.put(rootPath, rootFile.isDirectory());
		}
		scanFolder(rootFile, true);
	}




	// Two modes share this walk. In list mode it appends the direct folders, then the files, of
	// directory to result, each group sorted case-insensitively. In scan mode it appends nothing;
	// instead it recurses through every subfolder and adds or removes selectionMap entries
	// according to selectFlag. Both modes update autoSelectedFolders. On the very first call only,
	// the walk also restores selections from pending upload rows. Any exception is logged and ends
	// the walk early.
	private void browseDirectory(final File directory, final ArrayList<FileItem> result, final boolean scanMode, final boolean selectFlag) {
		try {
			FilenameFilter foldersFilenameFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					// Hides any folder whose path contains the app's own package prefix.
					if (f.getPath().contains("com.dordero")) {
						return false;
					}
					return f.isDirectory();
				}
			};

			// Accepts readable, non-empty non-media files; m4a audio inside ".bin" folders is accepted too
			FilenameFilter filesFilenameFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					boolean test = false;
					String fileMime = AppUtils.getMimeType(name);
					// For a name without a dot, lastIndexOf returns -1, so the extension is the
					// whole name.
					String extension = name.substring(name.lastIndexOf(".") + 1);
					// res first means "media": an image, video or audio mime type, or a mov or vob
					// extension, except that a wma extension is never media. For example,
					// "song.wma" gives res false, so after the negation below it counts as an
					// ordinary file and is listed.
					boolean res = !extension.equalsIgnoreCase("wma")
							&& (fileMime.contains("image") || fileMime.contains("video") || fileMime.contains("audio")
									|| extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("vob"));
					res = !res && f.exists() && f.canRead() && (f.length() > 0);
					test = dir.getAbsolutePath().contains(".bin") && fileMime.contains("audio") && extension.equalsIgnoreCase("m4a");
					test = test && f.exists() && f.canRead() && (f.length() > 0);
					if (test)
						res = res || test;
					return f.isFile() && res;
				}
			};

			// listing folders
			String[] folders = directory.list(foldersFilenameFilter);
			// Sort folders ascending
			if (folders != null && folders.length > 1)
				Arrays.sort(folders, String.CASE_INSENSITIVE_ORDER);
			if (folders != null && folders.length > 0) {
				// Adding folder to the list
				for (String name : folders) {
					String filePath = directory.getPath() + File.separator + name;
					String fileDate = AppUtils.getLastModifiedString(filePath);
					String fileSize = AppUtils.getFileLength(filePath);
					// The item key is the String hashCode of date text + size text + name, written
					// as decimal. It is compared with the key stored for the remote path to decide
					// whether the item is already backed up.
					String fileKeySource = fileDate + fileSize + name;
					String MD5_key = String.valueOf(fileKeySource.hashCode());
					String deviceName = AppUtils.getDeviceIdentifier(getApplicationContext());
					String fileRemotePath;
					// The remote path mirrors the local path under the Other Files root. For
					// example, if shortenStoragePath yields "/Docs" and the device is "Pixel",
					// dedup "no" gives "/Pixel/Other Files/Docs". Lookups use it lowercased.
					if (dedupSetting.equalsIgnoreCase("yes")){
						fileRemotePath = "/Other Files" + BackupUtility.shortenStoragePath(this, directory.getPath() + File.separator + name);
					}else{
						fileRemotePath = "/" + deviceName  + "/Other Files" + BackupUtility.shortenStoragePath(this, directory.getPath() + File.separator + name);
					}
					// Scan mode adds nothing to result. It recurses into every subfolder and only
					// touches items with no cached server entry or a key mismatch. An absent entry
					// is added only when selectFlag is true; a present one is removed when selectFlag
					// is false and kept when it is true.
					if (scanMode) {
					    if (!adapter.hasEntry(fileRemotePath.toLowerCase()) || !adapter.hashMatches(fileRemotePath.toLowerCase(), MD5_key)) {
                            if(!selectionMap.containsKey(filePath) && selectFlag){
                                selectionMap.put(filePath, true);
                            }else{
                                if(!selectFlag){
                                    selectionMap.remove(filePath);
                                }else{
                                    selectionMap.put(filePath, true);
                                }
                            }
					    }
						// Recursion happens for every subfolder, whether backed up or not, so each
						// scan visits the whole subtree.
						browseDirectory(new File(filePath), result, scanMode,selectFlag);
					} else {
						FileItem item = new FileItem(filePath, name, true);
						result.add(item);
					}

					// A cached folder whose stored key count equals its direct child count is
					// recorded as covered; the child count includes subfolders and files the
					// filter would skip. For example, 4 stored keys and 4 entries from listFiles
					// add the folder, while 3 keys and 4 entries do not.
					if (adapter.isCached(fileRemotePath.toLowerCase())) {
						ArrayList<String> fileKeys = adapter.getStoredKeys(fileRemotePath.toLowerCase());
						File dir = new File(filePath);
						File[] files = dir.listFiles();
						if (null != files) {
							if (files.length == fileKeys.size()) {
								autoSelectedFolders.add(filePath);
							}
						}
					}
				}
			}

			// Listing files
			String[] files = directory.list(filesFilenameFilter);
			// Sort files ascending
			if (files != null && files.length > 1)
				Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
			if (files != null && files.length > 0) {
				for (String name : files) {
					String filePath = directory.getPath() + File.separator + name;
					if (scanMode) {
						String fileDate = AppUtils.getLastModifiedString(filePath);
						String fileSize = AppUtils.getFileLength(filePath);
						String fileKeySource = fileDate + fileSize + name;
						String MD5_key = String.valueOf(fileKeySource.hashCode());
						String deviceName = AppUtils.getDeviceIdentifier(getApplicationContext());
						String fileRemotePath;
						if (dedupSetting.equalsIgnoreCase("yes")){
							fileRemotePath = "/Other Files" + BackupUtility.shortenStoragePath(this, directory.getPath() + File.separator + name);
						}else{
							fileRemotePath = "/" + deviceName + "/Other Files" + BackupUtility.shortenStoragePath(this, directory.getPath() + File.separator + name);
						}
                        // Same rule as for folders, but files are stored as false, so they count
                        // as selected and uploadSelected picks them up.
                        if (!adapter.hasEntry(fileRemotePath.toLowerCase()) || !adapter.hashMatches(fileRemotePath.toLowerCase(), MD5_key)) {
                            if(!selectionMap.containsKey(filePath) && selectFlag){
                                selectionMap.put(filePath, false);
                            }else{
                                if(!selectFlag){
                                    selectionMap.remove(filePath);
                                }else{
                                    selectionMap.put(filePath, false);
                                }
                            }
                        }

					} else {
						FileItem item = new FileItem(filePath, name, false);
						result.add(item);
					}
				}
				// The select-all button is touched only outside scan mode, and only on the UI
				// thread. A folder with no matching files disables it here; setAdapterList then
				// sets it again from the final list size.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!scanMode) {
							selectAllButton.setEnabled(true);
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!scanMode) {
							selectAllButton.setEnabled(false);
						}
					}
				});
			}
			
			
			// Runs once per activity instance. Pending upload rows become file selections. When
			// every sibling of a pending file is also pending, each ancestor folder is marked
			// true, stopping at the external storage root or at "/storage".
			if (firstLoad) {
				firstLoad = false;
				pendingUploadPaths = BackupUtility.queryUploadPaths(getApplicationContext(), "3", String.valueOf(7));
				String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (pendingUploadPaths != null) {
					boolean isAllSelected = false;
					for (String path : pendingUploadPaths) {
						selectionMap.put(path, false);
						File parentFile = new File(path).getParentFile();
						File[] scan = parentFile.listFiles();
						// The sibling check stops at the first child that is not pending, which
						// leaves isAllSelected false.
						for (File file : scan) {
							if (pendingUploadPaths.contains(file.getAbsolutePath())) {
								isAllSelected = true;
							} else {
								isAllSelected = false;
								break;
							}
						}
						if (isAllSelected) {
							// Each pass strips the last path segment. Example with root
							// "/storage/emulated/0" and pending "/storage/emulated/0/A/B/x.txt":
							// it marks "/storage/emulated/0/A/B", then "/storage/emulated/0/A",
							// then stops at the root without marking it.
							for (int i = 0; i < path.length(); i++) {
								path = path.substring(0, path.lastIndexOf("/"));
								if (path.equalsIgnoreCase(rootPath)) {
									break;
								}
								if (path.equalsIgnoreCase("/storage")) {
									break;
								}
								if (!path.isEmpty()) {
									if (!selectionMap.containsKey(path)) {
										selectionMap.put(path, true);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppLogger.appendLog(this, LOG_TAG + "browseDirectory exception = " + AppUtils.stackTraceToString(e));
		}
	}

	// A refresh always restarts from the storage roots, not from the folder currently shown.
	private void refreshListing() {
		reloadRoot();
	}

	// Lists dir on a worker thread in list mode, then publishes on the UI thread. While searching
	// the result goes to the search adapter; otherwise it goes to the main adapter through
	// setAdapterList.
	private void loadDirectory(final File dir) {
		emptyText.setText(R.string.MESG_LOADING);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<FileItem> list = new ArrayList<FileItem>();
				browseDirectory(dir, list, false, false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(searchMode){
							updateAdapter(list, false, false);
						}else{
							setAdapterList(list, false);
						}
					}
				});
			}
		});
		thread.start();
	}


	// When the adapter is idle, the bottom controls and header are hidden. Otherwise, with
	// allSelectionCheck set, the label becomes Deselect all only if every shown item is backed up
	// (entry present and key matching), auto-covered, or already selected. In that case the parent
	// of the last item is also marked as a selected folder. Without the check, the label resets to
	// Select all.
	private void updateSelectAllButton(boolean allSelectionCheck) {
		if (adapter.isIdle()) {
			selectAllButton.setVisibility(View.GONE);
			uploadButton.setVisibility(View.GONE);
			backupHeader.setVisibility(View.GONE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);
			uploadButton.setVisibility(View.VISIBLE);
			backupHeader.setVisibility(View.VISIBLE);
			try {
				if (allSelectionCheck) {
					boolean allSelected = true;
					ArrayList<FileItem> arrayList = adapter.getItems();
					String path = "";
					for (FileItem fileItem : arrayList) {
						path = fileItem.path;
						fileDate = AppUtils.getLastModifiedString(path);
						fileSize = AppUtils.getFileLength(fileItem.path);
						fileKeySource = fileDate + fileSize + fileItem.name;
						fileKey = String.valueOf(fileKeySource.hashCode());
						String fileRemotePath;
						if (dedupSetting.equalsIgnoreCase("yes")) {
							fileRemotePath = "/Other Files"
									+ BackupUtility.shortenStoragePath(this, fileItem.path);
						} else {
							fileRemotePath = "/" + deviceFolderName + "/Other Files"
									+ BackupUtility.shortenStoragePath(this, fileItem.path);
						}
						// After applyLoadedData, searchAdapter holds the same store as adapter, so
						// this backed-up test gives the same answer as in the main list.
						if ((!searchAdapter.hasEntry(fileRemotePath.toLowerCase())
								|| !searchAdapter.hashMatches(fileRemotePath.toLowerCase(), fileKey))
								&& !autoSelectedFolders.contains(path) && !selectionMap.containsKey(path)) {
							allSelected = false;
							break;
						}
					}
					selectAllButton.setEnabled(true);
					String parentDirectory = new File(path).getParent();
					if (allSelected) {
						selectionMap.put(parentDirectory, true);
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
			}
			catch (Exception E) {
				 E.printStackTrace();
			}
		}
	}

	// Counts only false entries, that is, files. For example, {"/x/d": true, "/x/d/a": false,
	// "/x/d/b": false} shows "2 selected". Upload stays enabled while pending rows exist even when
	// nothing is selected, so submitting can still remove those rows.
	private void updateSelectedCount() {
		int selectedCount = 0;

		for (Boolean in : selectionMap.values()) {
			if (!in)
				selectedCount++;
		}
		if (selectionMap.size() > 0 && !adapter.isIdle()) {
			selectedCountText.setText(selectedCount + " " + getResources().getString(R.string.selected));
		} else {
			selectedCountText.setText("");
		}

		if ((pendingUploadPaths != null && pendingUploadPaths.size() > 0) || selectedCount > 0){
			uploadButton.setEnabled(true);
		}
		else{
			uploadButton.setEnabled(false);
		}
	}

	// Search-mode variant: it counts every entry, folder markers included, so the same example map
	// shows "3 selected". The label is also disabled while the adapter is idle.
	private void updateSelectionState() {
		int selectedCount = selectionMap.size();
		int totalCount = selectionMap.size();

		if (totalCount > 0 || selectedCount > 0) {
			selectedCountText.setText(selectedCount + " " + getResources().getString(R.string.selected));
		} else {
			selectedCountText.setText("");
		}

		if ((pendingUploadPaths != null && pendingUploadPaths.size() > 0) || selectedCount > 0) {
			uploadButton.setEnabled(true);
		} else {
			uploadButton.setEnabled(false);
		}

		if (adapter.isIdle()) {
			selectedCountText.setEnabled(false);
		} else {
			selectedCountText.setEnabled(true);
		}
	}

	
	// Called from the select-all background task and from the clear menu item, so label updates
	// are posted to the UI thread. In search mode only the visible results are removed. In the
	// main list, each item and its subtree are cleared through deselectFolder.
	private void deselectAll() {
		if (searchMode) {
			ArrayList<FileItem> searchAdaptorItems = searchAdapter.getItems();
			for (FileItem fileItem : searchAdaptorItems) {
				if (selectionMap.containsKey(fileItem.path))
					selectionMap.remove(fileItem.path);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectAllButton.setText(R.string.restore_select_all);
				}
			});

		} else {
			ArrayList<FileItem> adapterItems = adapter.getItems();
			for (FileItem fileItem : adapterItems) {
				selectionMap.remove(fileItem.path);
				File file = new File(fileItem.path);
				deselectFolder(file);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectAllButton.setText(R.string.restore_select_all);
				}
			});
		}

		allSelected = false;
	}

	// Scan mode never fills the list; the list exists only to satisfy browseDirectory's signature.
	private void scanFolder(File rootFile, boolean select) {
		final ArrayList<FileItem> list = new ArrayList<FileItem>();
		browseDirectory(rootFile, list, true, select);
	}

	// Climbs parent folders while their total space equals that of file, and returns the highest
	// folder on the same volume. Example: a cache folder under "/storage/sdcard1/Android/data/..."
	// climbs to "/storage/sdcard1" when "/storage" reports a different total. Null input or any
	// exception gives null.
	private static String getRootOfInnerSdCard(Context context, File file) {
		try {
			if (file == null) {
				return null;
			}
			final long totalSpace = file.getTotalSpace();
			while (true) {
				final File parentFile = file.getParentFile();
				if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
					return file.getAbsolutePath();
				}
				file = parentFile;
			}
		} catch (Exception e) {
			AppLogger.appendLog(context,
					"Exception in OtherFilesListingActivity -> getRootOfInnerSdCardFolder(). Exception is :: "
							+ AppUtils.stackTraceToString(e));
		}
		return null;

	}

	/**
	 * @param includePrimaryExternalStorage set to true if external storage
	 *                                      should be included.
	 * @return a list of external storage paths
	 */
	public static List<String> getSdCardPaths2(final Context context, final boolean includePrimaryExternalStorage) {
		// Index 0 of the external cache dirs is primary storage, and the others are further
		// volumes. With a single dir, null is returned if that dir is missing, not mounted, or
		// emulated while the primary is excluded. Otherwise the primary root comes first when
		// included or when it is the only dir, followed by each mounted secondary root. Any
		// exception returns null.
		List<String> paths = null;
		try {
			AppLogger.appendLog(context, LOG_TAG + "getSdCardPaths called");
			final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);

			if (externalCacheDirs == null || externalCacheDirs.length == 0) {
				return null;
			}
			if (externalCacheDirs.length == 1) {
				if (externalCacheDirs[0] == null) {
					return null;
				}
				String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
				if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
					return null;
				}
				if (!includePrimaryExternalStorage && Environment.isExternalStorageEmulated()) {
					return null;
				}
			}
			paths = new ArrayList<>();
			if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
				paths.add(getRootOfInnerSdCard(context, externalCacheDirs[0]));
			}
			for (int i = 1; i < externalCacheDirs.length; ++i) {
				final File file = externalCacheDirs[i];
				if (file == null) {
					continue;
				}
				final String storageState = EnvironmentCompat.getStorageState(file);
				if (Environment.MEDIA_MOUNTED.equals(storageState)) {
					paths.add(getRootOfInnerSdCard(context, externalCacheDirs[i]));
				}
			}
			AppLogger.appendLog(context, LOG_TAG + "getSdCardPaths result :: " + paths);
		} catch (Exception e) {
			AppLogger.appendLog(context,
					"Exception in OtherFilesListingActivity -> getSdCardPaths(). Exception is :: "
							+ AppUtils.stackTraceToString(e));
			return null;
		}
		return paths;
	}

	// Runs the server address lookup with the stored credentials on a separate thread, keeping the
	// network work off the caller's thread.
	private void reauthenticate() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPrefs.getPrefs();
				String userName = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				HttpUtils.getServerAddress2(userName, password, OtherFilesListingActivity.this, false);
			}
		};
		Thread td = new Thread(runnable);
		td.start();
	}

	// On a worker thread, this gathers the file entries (value false), reconciles them with
	// pending rows, and inserts the new rows. Then, on the UI thread, it closes the dialog and
	// finishes with result code 1 and category 7.
	private void uploadSelected() {
		showProgress(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Set<String> selectedValues = new HashSet<String>();
				for (Map.Entry<String, Boolean> entry : selectionMap.entrySet()) {
					if (!entry.getValue())
						selectedValues.add(entry.getKey());
				}

				Set<String> insertPath = new HashSet<String>();
				if (pendingUploadPaths != null && pendingUploadPaths.size() > 0) {
					ArrayList<String> removedItemsList = new ArrayList<String>();
					removedItemsList.addAll(pendingUploadPaths);

					// Example: pending {a, b} and selection {b, c} leave a to delete and c to
					// insert, while b is untouched.
					for (String path : selectedValues) {
						removedItemsList.remove(path);
					}

					if (removedItemsList.size() > 0) {
						String[] removedItems = removedItemsList.toArray(new String[removedItemsList.size()]);

						// Builds one "uploadfilepath = ?" per removed path, joined by OR, so the
						// placeholder count equals the length of removedItems. The mime and status
						// literals are escaped, and the OR group is bracketed so the AND applies
						// to all of it.
						String selection = "";
						for (int i = 0; i < removedItemsList.size(); i++) {
							if (i == 0)
								selection = selection + "uploadfilepath = ?";
							else
								selection = selection + " OR uploadfilepath = ?";
						}
						selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(7))
								+ " AND " + "uploadstatus" + "="
								+ DatabaseUtils.sqlEscapeString("3") + " AND (" + selection + " )";

						getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, selection, removedItems);
					}

					for (String selectedString : selectedValues) {
						if (!pendingUploadPaths.contains(selectedString))
							insertPath.add(selectedString);
					}

				} else {
					for (String selectedString : selectedValues) {
						insertPath.add(selectedString);
					}
				}

				// Insert into database
				String deviceName = AppUtils.getDeviceIdentifier(getApplicationContext());

				int selectedOtherFiles = 0;
				if (insertPath.size() > 0) {
					selectedOtherFiles = insertPath.size();
					ContentValues[] contentValues = new ContentValues[selectedOtherFiles];
					int i = 0;
					for (String pathStr : insertPath) {

						// The destination is the remote folder of the file's parent. For example,
						// "/storage/emulated/0/Docs/a.pdf" uses "/storage/emulated/0/Docs".
						String localParentPath = pathStr.substring(0, pathStr.lastIndexOf("/"));
						String uploadDestiantionPath;
						if (dedupSetting.equalsIgnoreCase("yes")){
							uploadDestiantionPath =  "/Other Files" +
									BackupUtility.shortenStoragePath(getApplicationContext(), localParentPath);
						}else{
							uploadDestiantionPath = "/" + deviceName + "/Other Files" +
									BackupUtility.shortenStoragePath(getApplicationContext(), localParentPath);
						}
						String fileName = pathStr.substring(pathStr.lastIndexOf("/") + 1);
						String fileSizeStr = AppUtils.getFileLength(pathStr);
						String fileDateStr = AppUtils.getLastModifiedString(pathStr);
						// Uses the same key formula as the listing, so the stored row matches
						// later comparisons.
						String fileKeyStr = String.valueOf((fileDateStr + fileSizeStr + fileName).hashCode());

						ContentValues contentValues2 = new ContentValues();
						contentValues2.put("uploadfilename", fileName);
						contentValues2.put("uploadfilepath", pathStr);
						contentValues2.put("uploaddestpath", uploadDestiantionPath);
						contentValues2.put("uploadfileornt", "0");
						contentValues2.put("uploadfilesize", fileSizeStr);
						contentValues2.put("uploadstatus", "3");
						contentValues2.put("uploaddatetime", fileDateStr);
						contentValues2.put("isbackupall", "1");
						contentValues2.put("uploadfilemime", String.valueOf(7));
						contentValues2.put("uploadfilemd5", fileKeyStr);
						contentValues2.put("uploadusername", "");
						contentValues2.put("uploadautoupload", "0");
						contentValues2.put("uploadlocation", "x");
						contentValues2.put("isphoto", "0");
						contentValues2.put("retrycount", "0");
						contentValues[i] = contentValues2;
						i++;
					}
					getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, contentValues);
				}
				AppLogger.appendLog(getApplicationContext(),
						"====> OtherFilesListingActivity -> insertIntoUploadInfoTable() Total Other files selected for selective upload <=== totalOtherFiles :: "
								+ selectedOtherFiles);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress(1);
						Intent resultIntent = new Intent();
						resultIntent.putExtra("category", 7);
						setResult(1, resultIntent);
						finish();
					}
				});
			}
		}).start();
	}

	// Drops the parent folder marker and the item itself, then scans the subtree with selectFlag
	// false, which removes every descendant entry that is not backed up.
	private void deselectFolder(File file) {
		String parent = file.getParent();
		selectionMap.remove(parent);
		selectionMap.remove(file.getAbsolutePath());
		scanFolder(file, false);
	}

	// Posts a form body over HTTPS using the app's socket factory and asks for gzip. The body has
	// uid, pwd and p, plus pvtkey when encPass is non-empty and device_id when dedup is "yes".
	// Returns the response stream, gzip-unwrapped when the server says so, and the caller must
	// close it. Certificate setup failures become IOExceptions with a localized message. Other
	// IOExceptions are rethrown with their own message or a generic connection text.
	private static InputStream postMd5TreeRequest(String url, String userName, String password, String pathStr,
			String encPass, String recordCount, Context context, String dedupStatus, String deviceId) throws IOException {
		InputStream retVal = null;
		try {
			userName = URLEncoder.encode(userName, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
			pathStr = URLEncoder.encode(pathStr, "UTF-8");
			String parameters = "uid=" + userName + "&pwd=" + password + "&p=" + pathStr;
			if (encPass.length() > 0) {
				encPass = URLEncoder.encode(encPass, "UTF-8");
				parameters += "&pvtkey=" + encPass;
			}
			if (dedupStatus.equalsIgnoreCase("yes")){
				deviceId = URLEncoder.encode(deviceId, "UTF-8");
				parameters += "&device_id=" + deviceId;
			}

			HttpURLConnection httpURLConnection = null;
			URL u = new URL(url);
			// The cast needs an https URL, and syncMd5Tree always builds one.
			httpURLConnection = (HttpsURLConnection) u.openConnection();
			try {
				((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpURLConnection.setRequestProperty("User-Agent",
					"SampleBackup-Android(" + AppUtils.getVersionName(context) + ")");
			httpURLConnection.setUseCaches(false);

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
			outputStream.writeBytes(parameters);
			outputStream.flush();
			outputStream.close();
			retVal = httpURLConnection.getInputStream();
			String contentEncoding = httpURLConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				retVal = new GZIPInputStream(retVal);
			}
		} catch (IOException e) {
			String exception = e.getMessage();
			if (exception != null)
				throw new IOException(exception);
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
		return retVal;
	}

	// Filters only the items of the folder currently listed, matching path or name
	// case-insensitively. An empty query clears the search list and keeps the empty text hidden.
	private void filterResults(String query) {
		if (query.isEmpty()) {
			ArrayList<FileItem> emptyList = new ArrayList<>();
			updateAdapter(emptyList, false, true);
		} else {
			ArrayList<FileItem> listAdapterItems = adapter.getItems() ;
			searchResults = new ArrayList<FileItem>();
			for (FileItem fileItem : listAdapterItems) {
				if (fileItem.matches(query.toLowerCase())) {
					searchResults.add(fileItem);
				}
			}
			recyclerView.setVisibility(View.GONE);
			updateAdapter(searchResults, false, false);
		}
	}

	// Same request shape as postMd5TreeRequest, with an extra searchkey field and an explicit form
	// content type. device_id is sent only when dedup is "yes".
	private InputStream postSearchRequest(String url, String userName, String password, String searchKey, String pathStr,
			String dedupStatus, String deviceId) throws IOException {
		InputStream retVal = null;
		try {
			userName = URLEncoder.encode(userName, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
			pathStr = URLEncoder.encode(pathStr, "UTF-8");
			searchKey = URLEncoder.encode(searchKey , "UTF-8");

			String parameters = "uid=" + userName + "&pwd=" + password + "&p=" + pathStr+ "&searchkey=" + searchKey;
			if (dedupStatus.equalsIgnoreCase("yes")){
				deviceId = URLEncoder.encode(deviceId, "UTF-8");
				parameters += "&device_id=" + deviceId;
			}

			HttpURLConnection httpURLConnection = null;
			URL u = new URL(url);
			httpURLConnection = (HttpsURLConnection) u.openConnection();
			try {
				((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(AppUtils.getSslSocketFactory(getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpURLConnection.setRequestProperty("User-Agent",
					"SampleBackup-Android(" + AppUtils.getVersionName(this) + ")");
			httpURLConnection.setUseCaches(false);

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
			outputStream.writeBytes(parameters);
			outputStream.flush();
			outputStream.close();
			retVal = httpURLConnection.getInputStream();
			String contentEncoding = httpURLConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				retVal = new GZIPInputStream(retVal);
			}
		} catch (IOException e) {
			String exception = e.getMessage();
			if (exception != null)
				throw new IOException(exception);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
		return retVal;
	}

	// Selects every item that is neither selected nor backed up. In search mode only files are
	// touched, stored as false. In the main list each such item goes through selectFile, so a
	// folder selects its whole eligible subtree. An error on one item is printed and that item
	// skipped.
	private void selectAllItems() {
		ArrayList<FileItem> arrayList = null;
		if (searchMode) {
			arrayList = searchAdapter.getItems();
			for (FileItem fileItem : arrayList) {
				fileDate = AppUtils.getLastModifiedString(fileItem.path);
				fileSize = AppUtils.getFileLength(fileItem.path);
				fileKeySource = fileDate + fileSize + fileItem.name;
				fileKey = String.valueOf(fileKeySource.hashCode());
				String fileRemotePath;
				try {
					if (!selectionMap.containsKey(fileItem.path) && !fileItem.directory) {
						if (dedupSetting.equalsIgnoreCase("yes")) {
							fileRemotePath = "/Other Files" + BackupUtility.shortenStoragePath(this, fileItem.path);
							if (!searchAdapter.hasEntry(fileRemotePath.toLowerCase())
									|| !searchAdapter.hashMatches(fileRemotePath.toLowerCase(), fileKey)) {
								selectionMap.put(fileItem.path, false);
							}
						} else {
							fileRemotePath = "/" + deviceFolderName + "/Other Files"
									+ BackupUtility.shortenStoragePath(this, fileItem.path);
							if (!searchAdapter.hasEntry(fileRemotePath.toLowerCase())
									|| !searchAdapter.hashMatches(fileRemotePath.toLowerCase(), fileKey)) {
								selectionMap.put(fileItem.path, false);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				arrayList = adapter.getItems();
				if(arrayList != null ){
				for (FileItem fileItem : arrayList) {
					fileDate = AppUtils.getLastModifiedString(fileItem.path);
					fileSize = AppUtils.getFileLength(fileItem.path);
					fileKeySource = fileDate + fileSize + fileItem.name;
					fileKey = String.valueOf(fileKeySource.hashCode());
					String fileRemotePath;
					try {
						if (!selectionMap.containsKey(fileItem.path)) {
							if (dedupSetting.equalsIgnoreCase("yes")) {
								fileRemotePath = "/Other Files" + BackupUtility.shortenStoragePath(this, fileItem.path);
								if (!adapter.hasEntry(fileRemotePath.toLowerCase())
										|| !adapter.hashMatches(fileRemotePath.toLowerCase(), fileKey))
									selectFile(new File(fileItem.path));
							} else {
								fileRemotePath = "/" + deviceFolderName + "/Other Files"
										+ BackupUtility.shortenStoragePath(this, fileItem.path);
								if (!adapter.hasEntry(fileRemotePath.toLowerCase())
										|| !adapter.hashMatches(fileRemotePath.toLowerCase(), fileKey))
									selectFile(new File(fileItem.path));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	// Chooses what the first screen lists: the internal storage root when there is no usable
	// secondary volume, otherwise the storage list through loadStorageRoot. A path containing ":"
	// is cut before it, so "/storage/sdcard1:x" becomes "/storage/sdcard1".
	public void showStorageRoots() {
		try {

			AppLogger.appendLog(this, LOG_TAG + "showSDcardForKitkat called");
			List<String> storagePathStr = getSdCardPaths2(OtherFilesListingActivity.this, false);
			if(storagePathStr != null && !storagePathStr.isEmpty()){
				AppLogger.appendLog(this, LOG_TAG + "SecondarySDcardPath is :: " + storagePathStr.get(0));
				secondarySdCardPath = storagePathStr.get(0);
			}else{
				secondarySdCardPath = null;
				AppLogger.appendLog(this, LOG_TAG + "SecondarySDcardPath is null");
			}
			AppLogger.appendLog(this, LOG_TAG + "SecondarySDcardPath :: " + secondarySdCardPath);
			if ((secondarySdCardPath != null) && secondarySdCardPath.contains(":")) {
				int index = secondarySdCardPath.indexOf(":");
				secondarySdCardPath = secondarySdCardPath.substring(0, index);
			}

			File rooFile;
			if (secondarySdCardPath == null || !new File(secondarySdCardPath).exists()
					|| secondarySdCardPath.equals(rootDirectory.getAbsolutePath())) {
				String title =  getResources().getString(R.string.TITLE_INTERNAL_STORAGE);
				headerText.setText(title);
				rooFile = Environment.getExternalStorageDirectory();
				loadDirectory(rooFile);
			} else {
				File secondarySdcard = new File(secondarySdCardPath);
				FilenameFilter foldersFilenameFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						File f = new File(dir, name);
						if(f.getPath().contains("com.dordero")){
							return false;
						}
						return f.isDirectory();
					}
				};
				FilenameFilter filesFilenameFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						File f = new File(dir, name);
						return f.isFile();
					}
				};

				String[] folders = secondarySdcard.list(foldersFilenameFilter);
				String[] files = secondarySdcard.list(filesFilenameFilter);
				// File.list returns null when the path can't be read as a directory. So the
				// storage list appears only if at least one listing succeeds; otherwise the
				// internal root is shown.
				if (folders != null || files != null) {
					headerText.setText("Storage");
					loadStorageRoot(secondarySdCardPath);
				} else {
					String title =  getResources().getString(R.string.TITLE_INTERNAL_STORAGE);
					headerText.setText(title);
					rooFile = Environment.getExternalStorageDirectory();
					loadDirectory(rooFile);
				}

			}

		} catch (Exception e) {
			AppLogger.appendLog(this,
					"Exception in OtherFilesListingActivity -> showSDcardForKitkat(). Exception is :: "
							+ AppUtils.stackTraceToString(e));
		}
	}

	// Opens the tapped entry. When the adapter is idle it pushes a "/" breadcrumb named Storage.
	// Otherwise it pushes the tapped item's parent with the current header, so handleBack returns
	// there. Search mode leaves the header and currentPath unchanged.
	@Override
	public void onItemClicked(int position) {
		FileItem selected;
		String headerName ;
		if (searchMode) {
			selected = searchAdapter.getItems().get(position);
			headerName = (String) headerText.getText();
			String filePath = selected.path;
			if (searchAdapter.isIdle()) {
				navigationStack.add(new FileItem("/", "Storage", true));
			} else {
				int currentNode = filePath.lastIndexOf("/");
				filePath = filePath.substring(0, currentNode);
				navigationStack.add(new FileItem(filePath, headerName, true));
			}
			File scanFile = new File(selected.path);
			loadDirectory(scanFile);
		} else {
			selected = adapter.getItems().get(position);
			headerName = headerText.getText().toString();
			String filePath = selected.path;
			
			if (adapter.isIdle()) {
				navigationStack.add(new FileItem("/", "Storage", true));
			} else {
				int currentNode = filePath.lastIndexOf("/");
				filePath = filePath.substring(0, currentNode);
				navigationStack.add(new FileItem(filePath, headerName, true));
			}
			headerText.setText(selected.name);
			
			currentPath = selected.path;
			File scanFile = new File(selected.path);
			loadDirectory(scanFile);
		}
	}

	public void clearSelection() {
		selectionMap.clear();
	}

	// Fetches the server's MD5 tree for docServerPath and reconciles it with the local checksum
	// rows in cursor. If there are no records, the local entries for that path are cleared.
	// Otherwise local rows are grouped by directory, server records already present are skipped,
	// and the rest are inserted. ERROR replies trigger account handling. Every exception is
	// swallowed, and the stream is closed in finally.
	public void syncMd5Tree(String docServerPath, Context context, String count, Cursor cursor) {
		InputStream is = null;
		String md5TreeURLString;
		String userEnteredServerAddress = "";
		SharedPreferences prefs = AppPrefs.getPrefs();
		String userName = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		userEnteredServerAddress = prefs.getString("servername", "");
		String encPassword = prefs.getString("encpassword", "");
		String selectedDedupSetting = prefs.getString("dedup", "no");
		String deviceID = prefs.getString("device_id_byserver", "");
		String tempPass = "";
		// A stored encryption password is transformed before sending. An empty one stays empty, so
		// pvtkey is left out of the request.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = AppUtils.encryptPassword(context, encPassword);
		}
		tempPass = encPassword;
		md5TreeURLString = "https://" + userEnteredServerAddress + "/sc/evs/getMD5Tree";
		// The path is sent with a trailing slash; for example, "/Pixel/Other Files" becomes
		// "/Pixel/Other Files/".
		if(!docServerPath.endsWith("/")){
			docServerPath = docServerPath + "/";
		}
		try {
			is = postMd5TreeRequest(md5TreeURLString, userName, password, docServerPath, tempPass, count, context, selectedDedupSetting, deviceID);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (true) {
				int read = is.read(buf);
				if (read < 0) {
					break;
				}
				bos.write(buf, 0, read);
			}
			byte[] postData = bos.toByteArray();
			String xmlResult = new String(postData, "UTF-8");

			if (!xmlResult.trim().equals("")) {
				ResponseParser parser = new ResponseParser(8, context);
				parser.parseXmlString(xmlResult);

				String xmlResponseStatus = parser.getMessage();

				if (xmlResponseStatus.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> uiElementsList = parser.getResults();
			boolean md5Flag = parser.getMd5Flag();
			StringListStore cachedMD5Trees = new StringListStore();
			// With no server records, local entries are cleared for the path without its trailing
			// slash.
			if(parser.isNoRecords())
			{
			AppUtils.clearEntry(context, docServerPath.substring(0,docServerPath.lastIndexOf("/")));
			if(cursor != null) {
					cursor.close();
					}
			}
			else {

			// Builds two views of the local rows: checksum to file path, and, for each lowercased
			// common directory, a list of its checksums.
			if(cursor != null) {
			if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String file_path = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
				String mdfDirectory = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
				String md5Checksum = cursor.getString(cursor.getColumnIndex("md5filechecksum"));
				cachedMD5Trees.addMapping(md5Checksum, file_path);
				ArrayList<String> mdfDirectories = new ArrayList<>();
				if (cachedMD5Trees.hasList(mdfDirectory)) {
					mdfDirectories = cachedMD5Trees.findList(mdfDirectory);
					mdfDirectories.add(md5Checksum);
				} else {
					mdfDirectories.add(md5Checksum);
				}
				cachedMD5Trees.replaceList(mdfDirectory, mdfDirectories);
				} while (cursor.moveToNext());
			}
			}
			// When the server's md5 flag is off, each cached checksum is updated locally with its
			// directory, and the loop below stops at its first record.
			if (!md5Flag) {
				if (cachedMD5Trees.listCount() > 0) {
					for (String key : cachedMD5Trees.listKeys()) {
						ArrayList<String> list = cachedMD5Trees.findList(key);
						for (String item : list) {
							AppUtils.updateEntry(context, item, key);
						}
					}
				}
			}

			if(cursor != null) {
			cursor.close();
			}

			// Record 0 is skipped. For each later record, a checksum already listed under its
			// directory is struck off, and the list is dropped once empty, instead of being
			// inserted again. Example: cached "/pixel/other files/docs" holds [k1, k2]; server k1
			// there is struck off, while server k3 is inserted.
			for (int i = 0; i < uiElementsList.size(); i++) {
				if (i != 0) {
				Hashtable<String, String> properties = uiElementsList.get(i);
				if(!md5Flag) {
				break;
				}
				String checkSum = properties.get("md5");
				md5TreeURLString = properties.get("file_path");
				String directoryPath = md5TreeURLString.substring(0, md5TreeURLString.lastIndexOf("/"));
				String lowerDirectory = directoryPath.toLowerCase();

			if (cachedMD5Trees.hasList(lowerDirectory)) {
			ArrayList<String> mdfDirectoryList = cachedMD5Trees.findList(lowerDirectory);
					int indexofChecksum = mdfDirectoryList.indexOf(checkSum);
					if(indexofChecksum != -1){
					//If md5 match found, tick in list no need to add again in database
					mdfDirectoryList.remove(indexofChecksum);
					cachedMD5Trees.replaceList(lowerDirectory,mdfDirectoryList);

		// Remove the list if all checkSums are deleted
			ArrayList<String> checkSumList = cachedMD5Trees.findList(lowerDirectory);
		if(checkSumList.size()==0){
					cachedMD5Trees.removeList(lowerDirectory);

					}
					continue;
				}
					}

					AppUtils.insertMd5Record(md5TreeURLString, checkSum, directoryPath, context);

				}
			}
		}

					return;
				}
				// Credential and account-state errors wipe local data and tell the user. An
				// invalid server address starts reauthenticate instead.
				if (xmlResponseStatus.equalsIgnoreCase("ERROR")) {
					String errorDescription = parser.getErrorDesc();
					AppLogger.appendLog(context, LOG_TAG + "getMD5Tree errorMessage = " + errorDescription);
					if (errorDescription.toLowerCase().contains("invalid username or password")
						|| errorDescription.equalsIgnoreCase("INVALID PASSWORD") || errorDescription.equalsIgnoreCase("INVALID USER")) {
						AppLogger.appendLog(getApplicationContext(),
								"Utility.deleteAlldata() called from OtherFilesListingActivity - > getMd5tree1() :: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					} else if (errorDescription.equalsIgnoreCase("you are trying to access a canceled account.")) {
						AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OtherFilesListingActivity - > getMd5tree1() 1:: "
									+ errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.try_to_access_cancelled_account));
                    } else if (errorDescription.contains("ACCOUNT IS BLOCKED")) {
						AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OtherFilesListingActivity - > getMd5tree1() 2:: "
								+ errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.account_blocked));
					} else if (errorDescription.contains("INVALID SERVER ADDRESS")) {
						reauthenticate();
					}
					else if (errorDescription.contains("ACCOUNT NOT YET CONFIGURED")) {
						AppLogger.appendLog(getApplicationContext(),
								"Utility.deleteAlldata() called from OtherFilesListingActivity - > getMd5tree1() 3:: "
										+ errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.accountnotyetconfigured));
					} else if (errorDescription.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppLogger.appendLog(getApplicationContext(),
								"Utility.deleteAlldata() called from OtherFilesListingActivity - > getMd5tree1() 4:: "
										+ errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showToast2(context,
								context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
						return;
					} else if (errorDescription
							.contains("Your account is temporarily unavailable")) {
						AppUtils
								.showMessage2(this, context, context.getResources()
										.getString(
												R.string.ERROR_ACCOUNT_MAINTENANCE));
					} else if (errorDescription
							.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
						AppUtils
								.showMessage(this, context, context.getResources()
										.getString(
												R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try{
				if(is != null)
					is.close();
			}
			catch(Exception e){
			}
		}
	}

	@Override
	public boolean isPathSelected(String path) {
		return autoSelectedFolders.contains(path);
	}

	// Adapter callback after a tap. It refreshes the file count and the select-all label, and in
	// search mode also the whole-map count.
	@Override
	public void onSelectionChanged(boolean allSelectionCheck) {
		updateSelectedCount();
		updateSelectAllButton(allSelectionCheck);
		if (searchMode) {
			updateSelectionState();
		}
	}

	// Calls the search API with key "*" under path. On success, md5Tree is replaced by the
	// parser's cache, and the number of local files not yet protected is saved to preferences and
	// broadcast. On ERROR, it may rebuild the dedup bucket and retry, or apply the same account
	// handling as syncMd5Tree.
	public void searchFilesOnServer(Context context, String path) {

		InputStream is = null;
		String searchURLString;
		String userEnteredServerAddress = "";
		SharedPreferences prefs = AppPrefs.getPrefs();
		String userName = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		userEnteredServerAddress = prefs.getString("servername","");
		String selectedDedupSetting = prefs.getString("dedup", "no");
		String deviceID = prefs.getString("device_id_byserver", "");
		AppLogger.appendLog(context, "Search API called OtherFilesListingActivity");
		searchURLString = "https://" + userEnteredServerAddress + "/sc/evs/searchFiles";
		try {
			is = postSearchRequest(searchURLString, userName, password, "*", path, selectedDedupSetting, deviceID);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8000];
			while (true) {
				int read = is.read(buf);
				if (read < 0) {
					break;
				}
				bos.write(buf, 0, read);
			}
			byte[] postData = bos.toByteArray();
			String xmlResult = new String(postData, "UTF-8");
			HashMap<String, String> chechSumHashMap = null;
			if (!xmlResult.trim().equals("")) {
				ResponseParser parser = new ResponseParser(24, context);
				parser.parseXmlString(xmlResult);
				String xmlResponseStatus = parser.getMessage();
				chechSumHashMap = parser.getChecksumByPath();
				if (xmlResponseStatus.equalsIgnoreCase("SUCCESS")) {
					AppLogger.appendLog(this, "OtherFilesListingActivity -> getSearchResultFromServer() Success response  :: "
									+ xmlResponseStatus);
					md5Tree = parser.getCache();
					int notProtectedimagesCount = 0;
					int photoIndex = 0;
					ArrayList<String> BackupDirPaths = new ArrayList<String>();
					BackupUtility.saveStoragePathsAndScan(OtherFilesListingActivity.this, BackupDirPaths);
					String fileSize1 = "";
					String filePath = "";
					String fileName = "";
					// A file counts as not protected when its lowercased remote path is missing
					// from the checksum map or its key differs; with no map at all, every file
					// counts. Example: 3 files with one match, one mismatch and one missing give
					// 2.
					int otherFilesCount = BackupDirPaths.size();
					while (photoIndex < otherFilesCount) {
						String checksumWithDeviceName = "";
						String checksumWoutDeviceName = "";
						filePath = BackupDirPaths.get(photoIndex);
						fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						String directoryPath = filePath.substring(0, filePath.lastIndexOf("/"));
						fileSize1 = AppUtils.getFileLength(filePath);
						String fileDate = AppUtils.getLastModifiedString(filePath);
						String keySource = fileDate + fileSize1 + fileName;
						String md5Key = String.valueOf(keySource.hashCode());
						if (selectedDedupSetting.equalsIgnoreCase("yes")) {
							// The map key is the remote directory plus "/" plus the file name,
							// lowercased.
							checksumWoutDeviceName = "/Other Files" + BackupUtility.shortenStoragePath(OtherFilesListingActivity.this, directoryPath);
						} else {
							checksumWithDeviceName = "/" + deviceFolderName + "/Other Files" + BackupUtility.shortenStoragePath(OtherFilesListingActivity.this,directoryPath);
						}
						try {
							if (selectedDedupSetting.equalsIgnoreCase("yes")) {
								if (chechSumHashMap != null) {
									if (chechSumHashMap.containsKey((checksumWoutDeviceName + "/" + fileName).toLowerCase())) {
										String checksum = chechSumHashMap.get((checksumWoutDeviceName + "/" + fileName).toLowerCase());
										if (!checksum.equalsIgnoreCase(md5Key)) {
											notProtectedimagesCount = notProtectedimagesCount + 1;
										}
									} else {
										notProtectedimagesCount = notProtectedimagesCount + 1;
									}
								}
								else {
									notProtectedimagesCount = otherFilesCount;
								}
							} else {
								if (chechSumHashMap != null) {
									if (chechSumHashMap.containsKey((checksumWithDeviceName + "/" + fileName).toLowerCase())) {
										String checksum = chechSumHashMap.get((checksumWithDeviceName + "/" + fileName).toLowerCase());
										if (!checksum.equalsIgnoreCase(md5Key)) {
											notProtectedimagesCount = notProtectedimagesCount + 1;
										}
									} else {
										notProtectedimagesCount = notProtectedimagesCount + 1;
									}
								}
								else {
									notProtectedimagesCount = otherFilesCount;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						photoIndex++;
					}

					SharedPreferences.Editor spEditor = getSharedPreferences(AppUtils.getPrefsName(OtherFilesListingActivity.this), 0)
							.edit();
					spEditor.putString("otherfilescountnotprotected", "" + notProtectedimagesCount);
					spEditor.apply();
					AppLogger.appendLog(this, LOG_TAG
							+ "-> getSearchResultFromServer()  ------>>  Local Gallery Other Files Cursor Count -> "
							+ otherFilesCount + " :: notProtectedOtherFilesCount -> " + notProtectedimagesCount);

					AppUtils.broadcastNewCaptureCount(this);
				} else if (xmlResponseStatus.equalsIgnoreCase("ERROR")) {
					AppLogger.appendLog(this, "OtherFilesListingActivity -> getSearchResultFromServer() Error response  :: " + xmlResult);
					if (AppUtils.isNetworkConnected(this)) {
						String tempMessage = "Error : " + xmlResult;
						AppUtils.logServerError(this, searchURLString, tempMessage, "true");
					}
					String errorDescription = parser.getErrorDesc();
					// The bucket is recreated only with dedup "yes", and the search is retried
					// only when that call returns "SUCCESS".
					if (errorDescription.toUpperCase().contains("INVALID DEVICE ID")){
						if (selectedDedupSetting.equalsIgnoreCase("yes")){
							AppLogger.appendLog(context, LOG_TAG + "INVALID DEVICE ID");
							BucketDedupCreator deduplication = new BucketDedupCreator();
							String result = deduplication.createBucketDedup2(context, false);

							if (result.equalsIgnoreCase("SUCCESS")) {
								searchFilesOnServer(context, path);
							}
						}
					}
					else if (errorDescription.toLowerCase().contains("invalid username or password")
							|| errorDescription.equalsIgnoreCase("INVALID PASSWORD") || errorDescription.equalsIgnoreCase("INVALID USER")) {
						AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from OtherFilesListingActivity - > getSearchResultFromServer() :: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					} else if (errorDescription.equalsIgnoreCase("you are trying to access a canceled account.")) {
						AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from OtherFilesListingActivity - > getSearchResultFromServer() 1:: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.try_to_access_cancelled_account));
					} else if (errorDescription.contains("ACCOUNT IS BLOCKED")) {
						AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from OtherFilesListingActivity - > getSearchResultFromServer() 2:: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.account_blocked));
					} else if (errorDescription.contains("INVALID SERVER ADDRESS")) {
						reauthenticate();
					} else if (errorDescription.contains("ACCOUNT NOT YET CONFIGURED")) {
						AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from OtherFilesListingActivity - > getSearchResultFromServer() 3:: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showMessage(context, context.getResources().getString(R.string.accountnotyetconfigured));
					} else if (errorDescription.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OtherFilesListingActivity - > getSearchResultFromServer() 4:: " + errorDescription);
						AppUtils.deleteAllData(context);
						AppUtils.showToast2(context,context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					} else if (errorDescription.contains("Your account is temporarily unavailable")) {
						AppUtils.showMessage2(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					} else if (errorDescription.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
						AppUtils.showMessage(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}
			}
		} catch (IOException e) {
			AppLogger.appendLog(context, LOG_TAG + "IOException  = " + AppUtils.stackTraceToString(e));

			e.printStackTrace();
		} catch (Exception e) {
			AppLogger.appendLog(context, LOG_TAG + "Exception  = " + AppUtils.stackTraceToString(e));
			e.getStackTrace();
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// Adapter callback that toggles one file. It skips paths with the package prefix and media
	// files. Only readable, non-empty files are added, with allSelectionFlag as the value, or
	// removed if already present.
	@Override
	public void selectPath(String path, boolean allSelectionFlag) {
		if (path.contains("com.dordero")) {
			return;
		}
		String fileMime = AppUtils.getMimeType(path);
		if (!fileMime.contains("image") && !fileMime.contains("video") && !fileMime.contains("audio")) {
			File file = new File(path);
			if (file.exists() && file.canRead() && (file.length() > 0)) {
					if (!selectionMap.containsKey(path)) {
                        selectionMap.put(path, allSelectionFlag);
                    } else {
                        selectionMap.remove(path);
                    }
			}
		}
	}

	// Pops one breadcrumb and reloads it, where "/" reloads the storage roots. With an empty stack
	// it clears the selection and finishes with RESULT_CANCELED. Afterwards the marker for
	// currentPath is kept only if every child of that folder is still selected.
	public void handleBack() {
		try {
			if (navigationStack.isEmpty()) {
				clearSelection();
				setResult(RESULT_CANCELED);
				finish();
			} else {
				FileItem lastItem = navigationStack.get(navigationStack.size() - 1);
				String filePath = lastItem.path;
				String headerName = lastItem.name;
				headerText.setText(headerName);
				if (filePath.equalsIgnoreCase("/")) {
					reloadRoot();
				} else {
					File file = new File(filePath);
					loadDirectory(file);
				}
				navigationStack.remove(navigationStack.size() - 1);

				if(selectionMap.containsKey(currentPath)){
				boolean isContains = false;
				File file = new File(currentPath);
				File[] scan = file.listFiles();
				 for (File file1 : scan) {
	                    if (selectionMap.containsKey(file1.toString())){
	                    	isContains = true;
	                    } else {
	                    	isContains = false;
	                    	break;
	                    }

				 }
                if(!isContains){
				    selectionMap.remove(currentPath);
                 }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deselectPath(String path) {
		selectionMap.remove(path);
	}

	// Finds the dialog by the "<id>_dialog" tag that showProgress uses, and ignores any failure.
	public void dismissProgress(int dialogID) {
		try {
			DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag(String.valueOf(dialogID) + "_dialog");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
 		}
	}

	// Toggles a file or folder. Removing it also drops the parent marker unless every sibling
	// remains in the map, and an empty parent listing drops it too. Adding stores true for folders
	// and false for files. The subtree is then scanned with select.
	@Override
	public void markFile(File file, boolean select) {
		if (selectionMap.containsKey(file.getAbsolutePath())) {
			selectionMap.remove(file.getAbsolutePath());
			String parentPath = file.getParent();
			boolean isContains = false;
			File parent = new File(parentPath);
			File[] scan = parent.listFiles();
			for (File file1 : scan) {
				// isContains ends true only if every child is present, because a missing child
				// sets it false and breaks the loop.
				if (!selectionMap.containsKey(file1.toString())){
					isContains = false;
				} else {
					isContains = true;
                    continue;
				}
				if (!isContains) {
					break;
				}
			}
			if (!isContains) {
				selectionMap.remove(parentPath);
			}
		} else {
			selectionMap.put(file.getAbsolutePath(), file.isDirectory());
		}
		scanFolder(file, select);
	}

	// Re-reads the external storage root, refreshes the storage information, then rebuilds the
	// first screen.
	void reloadRoot() 
	{

		rootDirectory = new File("" + Environment.getExternalStorageDirectory());
		StorageUtils.refreshStorage();
		showStorageRoots();
	}

	@Override
	public boolean isSelected(String path) {
		return selectionMap.containsKey(path);
	}
	
	// Must run on the UI thread. Whatever the earlier branches did, select-all is enabled exactly
	// when the adapter count is above zero, and its text then follows allSelected.
	void setAdapterList(ArrayList<FileItem> list, boolean idle) {
		try {
			adapter.setIdle(idle);
			adapter.setItems(list);
			adapter.updateCount();
			adapter.notifyDataSetChanged();
			updateSelectedCount();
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
			if (adapter.getCount() == 0) {
				selectAllButton.setText(R.string.restore_select_all);
				selectAllButton.setEnabled(false);
			} else {
				selectAllButton.setText(allSelected ? R.string.restore_deselect_all : R.string.restore_select_all);
				selectAllButton.setEnabled(true);
			}
		} catch (Exception e) {
			AppLogger.appendLog(this, LOG_TAG + "setAdapterList excption" + AppUtils.stackTraceToString(e));
			e.printStackTrace();
		}
	}

	/************
	 * update adapter list
	 ********************/
	void updateAdapter(ArrayList<FileItem> list, boolean idle, boolean clearFlag) {
		// Feeds the search list. clearFlag hides the empty text even for an empty list; this is
		// used when search opens or the query is cleared.
		if (list.size() > 0 || clearFlag)
			emptyText.setVisibility(View.INVISIBLE);
		else
			emptyText.setVisibility(View.VISIBLE);
		searchAdapter.setIdle(idle);
		searchAdapter.setItems(list);
		searchAdapter.updateCount();
		searchAdapter.notifyDataSetChanged();
		updateSelectionState();
	}

	// Replaces any dialog already under the "<id>_dialog" tag with a new non-cancelable one. An
	// IllegalStateException, such as one thrown after state has been saved, is printed.
	public void showProgress(int dialogID) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogID) + "_dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			DialogFragment progressDialog = new OtpDialogFragment(dialogID);
			progressDialog.show(ft, String.valueOf(dialogID) + "_dialog");
			progressDialog.setCancelable(false);
			ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.id_upload:
			uploadSelected();
			break;
		case R.id.id_select_all:
			// Select-all runs off the UI thread under progress dialog 1, because selecting walks
			// whole subtrees on disk. allSelected decides whether to select or deselect.
			new BackgroundTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgress(1);
				}

				@Override
				protected String doInBackground(String... params) {
					if (!allSelected) {
						selectAllItems();
					}
					else {
						deselectAll();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					dismissProgress(1);
					if(searchMode){
						updateSelectionState();
						searchAdapter.notifyDataSetChanged();
					}
					else{
						updateSelectedCount();
						// After a select in the main list, onSelectionChanged(true) recomputes
						// whether everything is now covered and sets the label to match.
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
			// On Android 11 (API 30) and later this opens the all-files access screen; earlier
			// versions get the app settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				PermissionUtils.openAllFilesAccessSettings(this);
			} else {
				AppUtils.openAppSettings(this);
			}
			break;

		case R.id.search_close_btn:
			// Ignores the tap when the field holds the hint text. Otherwise it clears the query
			// and empties the search list.
			if (searchView != null && !searchEditText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.search_hint))) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				searchView.requestFocus();
				searchEditText.setText("");
				ArrayList<FileItem> list = new ArrayList<FileItem>();
				updateAdapter(list, false, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the views and both adapters; the search adapter is attached only when search
		// opens. Missing extras default to path "/" and name "Home", and path "/" always forces
		// "Home".
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.otherfiles_selective_backupall);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
        Window window = getWindow();
        AppUtils.setStatusBarColor(window, ContextCompat.getColor(this,R.color.statusbar_color));
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");
			launchedFrom = bundle.getString("launchedFrom");
		}
		if (null == launchedFrom) launchedFrom = "";
		if (null == drivePath || drivePath.equalsIgnoreCase(""))
			drivePath = "/";
		if (null == driveName || driveName.equalsIgnoreCase(""))
			driveName = "Home";
		if (drivePath.equalsIgnoreCase("/"))
			driveName = "Home";
		headerText = findViewById(R.id.header_text_other_files);

        selectedCountText = findViewById(R.id.selected_count);
        emptyText = findViewById(R.id.empty);
		uploadButton = findViewById(R.id.id_upload);
		selectAllButton = findViewById(R.id.id_select_all);
		selectAllButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		uploadButton.setEnabled(false);
		uploadButton.setText(R.string.done);
		 backupHeader = findViewById(R.id.id_backup_header);
		emptyText.setVisibility(View.INVISIBLE);
		recyclerView = findViewById(R.id.recyclerView);
		rootLayout = findViewById(R.id.relative_layout);
		adapter = new OtherFilesBackupAdapter(this, null);
		recyclerView.setAdapter(adapter);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		searchAdapter = new OtherFilesBackupAdapter(this, null);
		permissionButton = findViewById(R.id.permission_turn_on);
		permissionButton.setVisibility(View.GONE);
		permissionButton.setOnClickListener(this);
		// The dedup setting and device folder are read once here, so later preference changes are
		// not seen until the activity is created again.
		preferences = AppPrefs.getPrefs();
		dedupSetting = preferences.getString("dedup", "no");
		deviceFolderName = AppUtils.getDeviceIdentifier(getApplicationContext());
		emptyText.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds a SearchView for the search item. Opening it inflates the search layout over the
		// list and hides the main list, and every query change filters the current folder.
		// Collapsing removes the overlay and shows the main list again.
		getMenuInflater().inflate(R.menu.menu_timeline_search, menu);
		searchView = new SearchView(actionBar.getThemedContext());
		String queryHint = this.getString(R.string.otherfiles_search_hint);
		searchView.setQueryHint(queryHint);
		menuSearchItem = menu.findItem(R.id.action_search);
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
		// The field starts autocomplete only after 3 typed characters.
		searchEditText.setThreshold(3);
		searchEditText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		searchEditText.setSingleLine(true);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setTextColor(getResources().getColor(R.color.white));
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.search_query_size));
		searchEditText.setOnEditorActionListener(this);
		searchEditText.setOnFocusChangeListener(this);
		searchCloseButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
		searchCloseButton.setOnClickListener(this);
		MenuItemCompat.setShowAsAction(menuSearchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(menuSearchItem, searchView);
		recyclerView.setVisibility(View.VISIBLE);
		if (null != menuSearchItem) {
			searchView = (SearchView) MenuItemCompat.getActionView(menuSearchItem);
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchMode = true;
					searchCollapsed = false;
					searchLayoutView = view;
					boolean searchViewClick = true;
					menu.findItem(R.id.cancel_otherfiles).setVisible(false);
					menu.findItem(R.id.clear).setVisible(false);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					searchLayoutView = inflater.inflate(R.layout.otherfiles_serach_layout, null, searchViewClick);
					rootLayout.addView(searchLayoutView);
					searchRecyclerView = (RecyclerView) searchLayoutView.findViewById(R.id.recyclerViewSearch);
					searchRecyclerView.setLayoutManager(new LinearLayoutManager(OtherFilesListingActivity.this));
					recyclerView.setVisibility(View.GONE);
					searchRecyclerView.setAdapter(searchAdapter);
					ArrayList<FileItem> list= new ArrayList<>();
					updateAdapter(list, false, true);
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					String searchQuery = searchEditText.getText().toString();
					if (searchMode) {
						filterResults(searchQuery);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					String searchQuery = searchEditText.getText().toString();
					if (searchMode) {
						filterResults(searchQuery);
					}
					return true;
				}

			});
		}
		MenuItemCompat.setOnActionExpandListener(menuSearchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override

			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchMode = false;
				searchExpanded = false;
				searchCollapsed = true;

				if (searchLayoutView != null && searchLayoutView.getParent() != null) {
					rootLayout.removeView(searchLayoutView);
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
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Filters only for the search action with a non-empty query. Returning false lets the
		// default editor handling still run.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			searchEditText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			searchEditText.setSingleLine(true);
			searchEditText.setMaxLines(1);
			String searchQuery = searchEditText.getText().toString();
			if (!searchQuery.isEmpty()) {
				filterResults(searchQuery);
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves search first, and only outside search does it walk the breadcrumbs.
		// Returning true consumes every key event here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchMode) {
				searchMode = false;
				searchExpanded = false;
				searchCollapsed = true;
				if (searchLayoutView != null && searchLayoutView.getParent() != null) {
					rootLayout.removeView(searchLayoutView);
				}
				recyclerView.setVisibility(View.VISIBLE);
				updateSelectedCount();
				if (emptyText.getVisibility() == View.VISIBLE) {
					emptyText.setVisibility(View.INVISIBLE);
				}
				adapter.notifyDataSetChanged();
			} else {
				handleBack();
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			handleBack();
			break;

		case R.id.cancel_otherfiles:
			clearSelection();
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.clear:
			deselectAll();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The search item is hidden in both branches. Cancel shows only when the adapter is not
		// idle, and clear never shows.
		if (adapter.isIdle()) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.cancel_otherfiles).setVisible(false);
		} else {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.cancel_otherfiles).setVisible(true);
			
			if(selectionMap!=null){
			     selectionMap.size();
			 }
		}
		menu.findItem(R.id.clear).setVisible(false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without storage permission, this shows the message and the settings button. Otherwise it
		// hides the controls until a listing arrives, then either loads metadata once or just
		// reloads the roots.
		if (!PermissionChecker.INSTANCE.checkCategoryArray(this, PermissionType.MANAGE_STORAGE)) {
			emptyText.setText(R.string.no_permission_other_files);
			emptyText.setTextSize(15);
			emptyText.setTypeface(null, Typeface.NORMAL);
			permissionButton.setVisibility(View.VISIBLE);
			uploadButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
			headerText.setText(R.string.storage);
		} else {
			emptyText.setTextSize(16);
			emptyText.setTypeface(null, Typeface.BOLD);
			uploadButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
			backupHeader.setVisibility(View.GONE);
			permissionButton.setVisibility(View.GONE);

			if (firstLoad) {
				metadataTask = new MetadataLoadTask();
				metadataTask.executeOnExecutor(BackgroundTask.executor);
			} else {
				refreshListing();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// Row model shared by both adapters. directory tells whether a tap should open the item as a
	// folder.
	public class FileItem {
		public String path;
		public String name;
		public boolean directory;

		/**
		 * Expects an already lowercased query, which is what filterResults passes.
		 */
		public boolean matches(String query) {
			return path.toLowerCase().contains(query) || name.toLowerCase().contains(query);
		}

		public FileItem(String path, String name, boolean dir) {
			this.path = path;
			this.name = name;
			this.directory = dir;
		}
	}
}
