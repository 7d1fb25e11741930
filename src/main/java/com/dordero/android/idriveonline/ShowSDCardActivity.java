/*
 * Lets the user walk through folders on device storage and save the folder being shown as the
 * download path. onCreate reads the extras, wires the views and calls initRoot. initRoot either
 * lists internal storage folders through loadFolders or shows two root entries, internal and
 * external, through showRootEntries. Tapping a folder pushes its name on pathStack, moves
 * currentDir into it and relists; the back key pops pathStack, trims that name off currentDir, and
 * relists or returns to the root view. The adapter reads the shared items array and labels each
 * row through bindTitle, so items, currentDir and the mount flags are state shared by all of these
 * paths.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import storage.StorageException;
import storage.StorageUtils;
import util.AppPrefs;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ShowSDCardActivity extends BaseActivity implements View.OnClickListener {

	private TextView headerText = null;
	public static ArrayList<String> selectedPaths = new ArrayList<>();
	public static HashMap<Integer, String> indexNames = new HashMap<>();
	public int selectionCount = 0;
	String storageTitle = null;
	// mountPending lets bindTitle switch currentDir to the external root once, for the first row
	// matching the external name. rootAtStart marks that a click on the root names maps to a
	// storage root rather than a child of currentDir. The back key sets both true again.
	private boolean mountPending=true, rootAtStart = true;
	String rootName="";
	ViewHolder holder = null;
	String[] titles = null, folderNames;
	private String selectedName;
	private ListView listView;
	SdCardAdapter adapter;
	ShowSDCardActivity.FileItem[] items;
	ViewHolder currentHolder;
	ProgressBar progressBar = null;
	boolean loadingFlag = false;
	boolean refreshing = false;
	String internalTitle = null;
	long lastUpdated = 0;
	boolean listFromDisk = false, fromFolderClick = false, storageAvailable = true;
	boolean showRoot = true, mountMissing = true;
	int scrollPosition = 0;
	boolean isTopLevel = true;
	int lastIndex = 0;
	int selectedIndex=0;
	String internalName="";
	// Names of the folders entered, oldest first; the back key pops the last one and strips it
	// from the end of currentDir's path.
	ArrayList<String> pathStack = new ArrayList<>();
	ArrayList<String> pendingNames = new ArrayList<>();
	ArrayList<FileItem> fileList = new ArrayList<>();
	ArrayList<String> cachedList = null;
	String externalRoot = "";

	private ProgressDialog progressDialog = null;
	String[] entryNames = null;
	// Directory whose subfolders are listed, and the one the done button saves; it starts at the
	// primary external storage directory.
	File currentDir = new File("" + Environment.getExternalStorageDirectory());
	File selectedDir = new File("" + Environment.getExternalStorageDirectory());
	File internalDir = new File("" + Environment.getExternalStorageDirectory());
	String pendingPath = null;
	private Button doneButton = null;
	private TextView emptyView = null;
	private String drivePath = null;
	private String driveName = null;
	String launchedFrom = "";
	CheckBox selectAllBox = null;
	boolean isFirstLoad = true;
	// One listing row: the name shown and the drawable id for its icon. toString gives the name,
	// which the adapter uses as the row title.
	class FileItem {
        public String name;
        public int iconRes;

        public Integer getIconRes() {
        	if (this.iconRes != 0) {
        		return iconRes;
			} 
        	else {
				return iconRes;
			}
        }

		public FileItem(String name, Integer iconRes) {
                this.name = name;
                this.iconRes = iconRes;
    }

    @Override
    public String toString() {
            return name;
    }
	}
	// Copies items without its null slots, keeping order, so [a, null, b] becomes [a, b]. From
	// loadFolders every slot is filled, so the result matches folderNames in length and order;
	// with no folders both lengths are 0 and the list ends up empty.
	private ShowSDCardActivity.FileItem[] buildFileItems() {
		int invalidCount = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				invalidCount++;
			}
		}
		int validCount = (items.length -  invalidCount);
		FileItem[] tempItems = new FileItem[validCount];
		for (int i = 0, index = 0; i < items.length; i++) {
			if (items[i] != null) {
				tempItems[index++] = items[i];
			}
		}
		
		if (validCount == 0) {
			tempItems = new FileItem[folderNames.length];
		}
		return tempItems;
	}

	// Parent directory of the primary external storage
		public File getStorageParent() {

			File storageParent;

			// Used as currentDir while the root entries are shown, and as a fallback when a folder
			// can't be listed.
			storageParent = Environment.getExternalStorageDirectory()
					.getParentFile();

			return storageParent;

		}

		// load the folder names listing
		void loadFolders() {
			// Done is enabled once a real folder is listed; initRoot disables it for the root
			// view. If currentDir no longer exists, the list is left as it was.
			doneButton.setEnabled(true);
			if (!currentDir.exists())
				return;

			// Keeps only subdirectories whose names don't start with a dot, so files and hidden
			// folders are left out of the listing.
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File tmp = new File(dir, name);
					return tmp.isDirectory() && !tmp.getName().startsWith(".");
				}
			};

			folderNames = currentDir.list(filter);

			// File.list returns null when the directory can't be read. In that case items keeps
			// its old contents and currentDir falls back to the storage parent.
			if (folderNames == null) {
				// Storage-mounting-unavailable error
				Toast.makeText(getApplicationContext(),
						R.string.MOUNT_SDCARD, Toast.LENGTH_LONG).show();
				headerText.setText(R.string.storage);
				storageAvailable = false;
				currentDir = getStorageParent();
			} else {
				// Case-insensitive sort, so ["b", "A", "c"] lists as A, b, c.
				Arrays.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
				items = new FileItem[folderNames.length];
				if (folderNames != null) {
					for (int i = 0; i < folderNames.length; i++) {
						FileItem item = new FileItem(folderNames[i],
								R.drawable.folder_ft);
						items[i] = item;
					}
				}
				items = buildFileItems();
			}

			// With no external root, each listing builds a new adapter, which also updates the
			// empty view. Otherwise the adapter made by showRootEntries is reused; it reads items
			// on every refresh, so notifying is enough.
			if (rootName.equals("")) {
				setupAdapter();
			} else {
				notifyAdapter();
			}
		}

		void notifyAdapter() {
			adapter.notifyDataSetChanged();
		}

		// Show the storage roots, or the internal storage folders when there is no external storage
		void initRoot() {
			String title = "";
			// Done stays off on the root view until loadFolders lists a folder.
			doneButton.setEnabled(false);
			internalDir = new File("" + Environment.getExternalStorageDirectory());
			// If the storage root can't be found, rootName keeps its previous value, which is ""
			// on first load, so the internal-only branch runs.
			try {
				rootName = StorageUtils.getStorageRoot().getName();
			} catch (StorageException e1) {
				e1.printStackTrace();
			}
			if (rootName.equals("")) {
				internalTitle = getResources().getString(
						R.string.TITLE_INTERNAL_STORAGE);
				title = internalTitle;
				headerText.setText(title);
				loadFolders();
			} else {
				storageTitle = "Storage";
				title = "Storage";
				headerText.setText(title);
				showRootEntries();
			}
		}

		// Show the internal and external root entries in the listing
		void showRootEntries() {
			// Exactly two rows, internal then external, both with the folder icon. bindTitle later
			// swaps the raw names for the storage titles.
			String[] nameList = new String[2];
			internalName = internalDir.getName();
			nameList[0] = internalName;
			nameList[1] = rootName;
			items = new FileItem[nameList.length];
			int i = 0;
			for (i = 0; i < nameList.length; i++) {
				FileItem item = new FileItem(nameList[i], R.drawable.folder_ft);
				items[i] = item;
			}
			currentDir = getStorageParent();
			setupAdapter();
		}

		// Labels the row in currentHolder by checking, in order: the full path against the
		// internal path, then the external root path, then the item name against the external and
		// internal names. Otherwise it shows the plain name. While mountPending is set, the first
		// match on the external name also moves currentDir to the external root and clears the
		// flag. Because this runs from getView, drawing rows can change currentDir.
		public void bindTitle(String itemName) {
			String title = "";
			String externalName;
			try {
				externalRoot = StorageUtils.getStorageRoot().getAbsolutePath();
				externalName = StorageUtils.getStorageRoot().getName();
			} catch (StorageException e) {
				e.printStackTrace();
				externalName = "";
			}
			String internalPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File entry = new File(currentDir + "/" + itemName);
			String entrypath = entry.getAbsolutePath();

			if (entrypath.equalsIgnoreCase(internalPath)) {
				currentHolder.label
						.setText(R.string.TITLE_INTERNAL_STORAGE);
			} else if (entrypath.equalsIgnoreCase(externalRoot)) {
				currentHolder.label
						.setText(R.string.TITLE_EXTERNAL_STORAGE);
			} else {
				if (mountPending == true && externalName.equals(itemName)) {
					try {
						entry = StorageUtils.getStorageRoot()
								.getAbsoluteFile();
					} catch (StorageException e) {
						e.printStackTrace();
					}
					mountPending = false;
					currentHolder.label
							.setText(R.string.TITLE_EXTERNAL_STORAGE);
					currentDir = entry;
				} else if (externalName.equals(itemName)) {
					currentHolder.label
							.setText(R.string.TITLE_EXTERNAL_STORAGE);
				} else if (internalName.equals(itemName)) {
					currentHolder.label
							.setText(R.string.TITLE_INTERNAL_STORAGE);
				} else {
					title = itemName;
					currentHolder.label.setText(title);
					entry = new File(currentDir + "/" + itemName);
				}
			}
		}
		void setupAdapter() {
			// A fresh adapter each call. The empty view shows only when items exists and has no
			// entries; a null items array gives zero rows with the empty view hidden.
			adapter = new SdCardAdapter(this);

			if (items != null && items.length == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.INVISIBLE);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemClickListener);
		}

		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes the same items array the adapter drew from, so the name matches
				// the row tapped.
				selectedName = items[position].name;
				File selection;
			
				// On the root view, the external name maps to the storage root's path and the
				// internal name maps to the primary external storage directory. Any other name is
				// resolved as a child of currentDir.
				if (rootAtStart == true && rootName.equals(selectedName)) {
					mountMissing = false;
					selection = currentDir;
					String storagePath;
					try {
						storagePath = StorageUtils.getStorageRoot()
								.getAbsolutePath();
					} catch (StorageException e) {
						e.printStackTrace();
						storagePath = null;
					}
					if (!selection.equals(storagePath)) {
						selection = new File("" + storagePath);
					}
					rootAtStart = false;
				} else if (rootAtStart == true
						&& internalName.equals(selectedName)) {
					rootAtStart = false;
					selection = new File("" + Environment.getExternalStorageDirectory());
					mountMissing = false;
				} else {
					selection = new File(currentDir + "/" + selectedName);
					mountMissing = false;
				}
				// Only directories are entered; for anything else the list stays as it is.
				if (selection.isDirectory()) {
					selectedDir = selection;
					pathStack.add(selectedName);
					folderNames = null;
					currentDir = new File("" + selection);
					listFromDisk = false;
					isTopLevel = false;
					fromFolderClick = false;
					pendingNames.clear();
					try {
						externalRoot = StorageUtils.getStorageRoot()
								.getAbsolutePath();
					} catch (StorageException e) {
						e.printStackTrace();
					}
					String internalPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();

					// An empty parent name means currentDir sits right under the filesystem root;
					// for example, the parent of /storage is /, whose name is "". The header then
					// shows storageTitle.
					if (!(currentDir.getParentFile().getName().equals(""))) {
						if (selection.getAbsolutePath().equalsIgnoreCase(
								externalRoot)) {
							headerText.setText(R.string.TITLE_EXTERNAL_STORAGE);
						} else if (selection.getAbsolutePath()
								.equalsIgnoreCase(internalPath)) {
							headerText.setText(R.string.TITLE_INTERNAL_STORAGE);
						} else {
							headerText.setText(selectedName);
						}
					} else {
						headerText.setText(storageTitle);
					}
					loadFolders();
					adapter.notifyDataSetChanged();
				}
				if (mountMissing) {
					Toast.makeText(getApplicationContext(), R.string.MOUNT_SDCARD,
							Toast.LENGTH_LONG).show();
					rootAtStart = true;
				}
			}
		};

	static boolean isFreshStart = true;

	// Rows come straight from owner.items. getItem returns null, so callers use position with
	// items instead.
	public class SdCardAdapter extends BaseAdapter {
		private ShowSDCardActivity owner;

		public SdCardAdapter(ShowSDCardActivity owner) {
			this.owner = owner;
		}

		@Override
		public int getCount() {
			return owner.items == null ? 0 : owner.items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Holder pattern implementation
			ViewHolder holder = new ViewHolder();
			String title = "";
			String entryPath = "";

			// A new row is inflated on every call and convertView is not reused.
			convertView = LayoutInflater.from(owner).inflate(
					R.layout.itemofsdcardlisting, null);

			holder.icon = (ImageView) convertView
					.findViewById(R.id.id_ImageView_sdcard);
			holder.label = (TextView) convertView
					.findViewById(R.id.filefoldername);
			convertView.setTag(holder);

			// currentHolder must point at this row before bindTitle runs, because bindTitle writes
			// the label through it.
			currentHolder = (ViewHolder) convertView.getTag();

			title = owner.items[position].toString();
			bindTitle(title);

			holder.icon.setImageResource(owner.items[position].getIconRes());
			if (rootName.equals(title)) {
				try {
					externalRoot = StorageUtils.getStorageRoot()
							.getAbsolutePath();
					externalRoot.toString();
				} catch (StorageException e) {
					e.printStackTrace();
				}
			} else {
				entryPath = new File(currentDir + "/" + title)
						.getAbsolutePath();
			}
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView label;
		public ImageView icon;
	}
	

	// Save the chosen folder as the download path
	@Override
	public void onClick(View v) {
		// Only the done button saves currentDir under "downloadpath". Every click sets the result
		// and closes the screen.
		if (v.getId() == R.id.id_done) {
			SharedPreferences.Editor prefEditor = AppPrefs.getPreferences().edit();
			prefEditor.putString("downloadpath", currentDir.getAbsolutePath());
			prefEditor.apply();
		}
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.sdcardlisting);
		
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");
			launchedFrom = bundle.getString("launchedFrom");
		}
		
		if (launchedFrom == null) {
			launchedFrom = "";
		}
		
		// A missing or empty drive path becomes "/", and "/" always gets the name Home, whatever
		// name was passed.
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
		emptyView = (TextView) findViewById(R.id.empty);
		doneButton = (Button) findViewById(R.id.id_done);
		progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
		doneButton.setOnClickListener(this);
		emptyView.setVisibility(View.INVISIBLE);
		cachedList = new ArrayList<>();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(itemClickListener);
		// Runs last, after the header, empty view and done button it uses have been looked up.
		initRoot();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			String selectedName;
			// Resetting these flags makes the next root view treat clicks on the root names as
			// storage roots again.
			mountPending = true;
			rootAtStart = true;
			mountMissing = true;
			isFreshStart = true;
			removeDialog(2);

			// With nothing to pop, the default back handling runs, but the code below still
			// relabels and relists, and the method returns true.
			if (pathStack.isEmpty()) {
				super.onKeyDown(keyCode, event);
			} else {
				selectedName = pathStack.get(pathStack.size() - 1);
				pathStack.remove(pathStack.size() - 1);
				try {
					String path = currentDir.getAbsolutePath();
					// For example, currentDir /storage/emulated/0/Music with Music popped becomes
					// /storage/emulated/0. If the path doesn't end with that name, currentDir is
					// left unchanged.
					if (path.endsWith("/" + selectedName)) {
						path = path.substring(0, path.length() - selectedName.length() - 1);
					}
					currentDir = new File(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String parentName = "";

			if (!(currentDir.toString().equalsIgnoreCase(""))) {
				parentName = currentDir.getParentFile().getName();
			}

			try {
				externalRoot = StorageUtils.getStorageRoot().getAbsolutePath();

			} catch (StorageException e) {
				e.printStackTrace();
			}
			String entryName;
			String internalPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			if (currentDir.getAbsolutePath().equalsIgnoreCase(externalRoot)) {
				headerText.setText(R.string.TITLE_EXTERNAL_STORAGE);
			} else if (currentDir.getAbsolutePath().equalsIgnoreCase(
					internalPath)) {
				headerText.setText(R.string.TITLE_INTERNAL_STORAGE);
			} else {
				// A folder directly under the filesystem root has no parent name, so the screen
				// goes back to the root entries.
				if (parentName.equals("")) {
					initRoot();
					headerText.setText(storageTitle);
					return true;
				}

				// A folder directly inside one named emulated is relisted under the storage title.
				// A folder that is itself named emulated returns to the root entries.
				if (parentName.equals("emulated")) {
					loadFolders();
					headerText.setText(storageTitle);
					return true;
				}

				entryName = currentDir.getName();
				if (entryName.equals("emulated")) {
					initRoot();
					return true;
				}
				headerText.setText(entryName);
			}
			loadFolders();
			return true;
		}
		// Keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
