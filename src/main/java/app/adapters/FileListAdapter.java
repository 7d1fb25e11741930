/*
 * Binds rows of a database cursor to a RecyclerView list of remote files, folders and devices,
 * choosing icons, thumbnails, dates and upload or download controls for each row. bindView reads
 * one cursor row, resets the recycled holder's views, then sets them by file type, device type,
 * upload status, download status and the list mode set through setMode. Taps and long presses in
 * ItemViewHolder move the shared cursor to the tapped position, read that row's columns and pass
 * them to the hosting SyncFileListActivity or to the SyncFileListFragment given to the
 * constructor. Selection holds the paths picked in selection mode, and bindView checks it to tick
 * each row's checkbox.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;

import app.cursor.CursorRecyclerAdapter;
import app.filebrowser.SyncFileListFragment;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FacebookImportTask;
import app.util.HttpDiskCache;
import app.util.UploadColumns;
import instagram.InstagramImportTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cursor is shared by binding and by every click handler, so each handler calls moveToPosition
 * first and reads all of its columns right after it.
 */
public class FileListAdapter extends CursorRecyclerAdapter<FileListAdapter.ItemViewHolder> {

	Context context;
	public Selection selection;
	SharedPreferences prefs;
	LayoutInflater inflater;
	SyncFileListActivity activity;
	boolean ready = false;
	/**
	 * Starts in the default mode; setMode changes it, and the last block of bindView shows
	 * checkboxes only when it differs from UploadColumns.DEFAULT_MODE.
	 */
	private int listMode = UploadColumns.DEFAULT_MODE;
	String homePath = "";
	String deviceModel = "";
	/**
	 * Overwritten on each bind of a type "0" row that is not the phone row, so it holds the value
	 * of the row bound last, not of any particular row.
	 */
	boolean isSyncedFolder = false;
	private HttpDiskCache callback = null;
	/**
	 * Reassigned on every bind of a row with a thumbnail and used right away as the version
	 * parameter of that row's thumbnail URL.
	 */
	String thumbVersion = "";
	/**
	 * Read from preferences in the constructor and read again each time a thumbnail row is bound.
	 */
	public String syncEnabled = "";

	private int lastPosition = -1;

	/**
	 * Fragment that receives selection, long-press and upload calls; onItemSelect and
	 * onItemLongPress skip their call when it is null.
	 */
	private SyncFileListFragment actions = null;
	/**
	 * Set by setMode together with the mode; in default mode the value "copyOrMove" (any case)
	 * hides the restore button on finished rows.
	 */
	private String action = "";

	/**
	 * Preferences, the layout inflater, the phone state path and the device model are captured
	 * once here, so later changes to them are not seen by this adapter.
	 */
	public FileListAdapter(Context context, Cursor cursor, HttpDiskCache callback, SyncFileListFragment actions2) {
		super(context, cursor);
		this.context = context;
		selection = new Selection();
		prefs = AppPrefs.getPreferences();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		homePath = AppUtils.getPhoneState(context);
		deviceModel = Build.MODEL;
		this.callback = callback;

		syncEnabled = prefs.getString("syncEnabled", "");

		// The context must be a SyncFileListActivity: this cast throws ClassCastException
		// otherwise, and bindView and the click handlers cast it again.
		activity = (SyncFileListActivity) context;

		ready = true;

		actions = actions2;
		// The device list is parsed from preferences only when DeviceList holds no devices, so
		// that bindView can resolve device names, nicknames and identifiers.
		if (DeviceList.getDevices(this.context) == null || DeviceList.getDevices(this.context).size() <= 0) {
			onStart();
		}

	}

	/**
	 * Runs for a tap on the row itself; positions at or beyond the cursor's count are ignored, and
	 * the row's six columns plus its checkbox go to beginSelectedAction, which decides what
	 * selecting means.
	 */
	private void onItemSelect(int position, CheckBox checkBox) {

		if(getCursor() == null) return;
		if(!( position < getCursor().getCount()))
			return;

		getCursor().moveToPosition(position);
		int fileTypePos = getCursor().getColumnIndex("filetype");
		String filetype = getCursor().getString(fileTypePos);

		int fileNamePos = getCursor().getColumnIndex("filename");
		String fileName = getCursor().getString(fileNamePos);

		int fileLMDPos = getCursor().getColumnIndex("lastmodifieddate");
		String fileLMD = getCursor().getString(fileLMDPos);

		int fileHasThumbNailPos = getCursor().getColumnIndex("hasthumbnail");
		String fileHasThumbNail = getCursor().getString(fileHasThumbNailPos);

		int fileVersionPos = getCursor().getColumnIndex("version");
		String fileVersion = getCursor().getString(fileVersionPos);

		int fileUploadStatusPos = getCursor().getColumnIndex("uploadstatus");
		String fileUploadStatus = getCursor().getString(fileUploadStatusPos);

		if (actions != null) {
			actions.beginSelectedAction(fileName, filetype, fileLMD, fileHasThumbNail, fileVersion, checkBox,
					fileUploadStatus);
		}

	}

	/**
	 * Reads the same six columns as onItemSelect but passes them to handleSelectedAction; unlike
	 * onItemSelect it does not compare the position with the cursor's count, so the caller's
	 * position must be in range.
	 */
	private void onItemLongPress(int position, CheckBox checkBox) {
		if(getCursor() == null) return;
		getCursor().moveToPosition(position);

		int fileTypePos = getCursor().getColumnIndex("filetype");
		String fileType = getCursor().getString(fileTypePos);

		int fileNamePos = getCursor().getColumnIndex("filename");
		String fileName = getCursor().getString(fileNamePos);

		int fileLMDPos = getCursor().getColumnIndex("lastmodifieddate");
		String fileLMD = getCursor().getString(fileLMDPos);

		int fileHasThumbNailPos = getCursor().getColumnIndex("hasthumbnail");
		String fileHasThumbNail = getCursor().getString(fileHasThumbNailPos);

		int fileVersionPos = getCursor().getColumnIndex("version");
		String fileVersion = getCursor().getString(fileVersionPos);

		int fileUploadStatusPos = getCursor().getColumnIndex("uploadstatus");
		String fileUploadStatus = getCursor().getString(fileUploadStatusPos);

		if (actions != null) {
			actions.handleSelectedAction(fileName, fileType, fileLMD, fileHasThumbNail, fileVersion, checkBox,
					fileUploadStatus);
		}

	}

	/**
	 * Runs for the restore button; it reads the row's name and device type, then asks the activity
	 * to download the file at this position only when the network is connected, showing a short
	 * toast instead when it is not.
	 */
	private void onDeviceClick(int position) {

		if(getCursor() == null) return;

		getCursor().moveToPosition(position);
		int fileNamePos = getCursor().getColumnIndex("filename");
		String fileName = getCursor().getString(fileNamePos);
		int devicePos = getCursor().getColumnIndex("devicetype");
		String device = getCursor().getString(devicePos);

		if (AppUtils.isNetworkConnected(context)) {
			if (context instanceof SyncFileListActivity) {

				// When connected but the position is at or past the count, nothing happens and no
				// message is shown.
				if (getCursor() != null && position < getCursor().getCount()) {
					((SyncFileListActivity) context).downloadFileAt(position, fileName, device);
					return;
				}
			}

		} else {
			Toast.makeText(context, AppUtils.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Rebuilds DeviceList from the "devicelist" JSON string kept in preferences, turning each
	 * entry under "devices" into a Hashtable of its fields.
	 */
	private void onStart() {

		String devicelist = AppPrefs.getPreferences().getString("devicelist", "");
		JSONObject json;
		try {
			// An empty or malformed preference string makes org.json throw here; the outer catch
			// logs it and DeviceList stays as it was.
			json = new JSONObject(devicelist);
			ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
			if (json.has("devices")) {
				JSONObject jsondevices = json.getJSONObject("devices");
				JSONArray keyarray = jsondevices.names();
				// Each device sits in its own try block, so an entry missing a required field such
				// as Name, Type, ReferencingFolder or Identifier is skipped while the rest are
				// still kept.
				for (int i = 0; i < keyarray.length(); ++i) {
					try {
					Hashtable<String, String> deviceListItem = new Hashtable<String, String>();
					String key = keyarray.getString(i);

					JSONObject jsondevicelist = jsondevices.getJSONObject(key);
					String deviceName = jsondevicelist.getString("Name");
					String deviceType = jsondevicelist.getString("Type");
					String deviceNickname = "";
					try {
						if (jsondevicelist.has("Nickname")) {
							deviceNickname = jsondevicelist.getString("Nickname");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String deviceReferencingFolder = jsondevicelist.getString("ReferencingFolder");
					// Takes the text between the first character and the last underscore, so
					// "/Phone_42" gives "Phone"; a value without an underscore makes substring
					// throw, and that device is skipped.
					String referenceProcessedFolder = deviceReferencingFolder.substring(1,
							deviceReferencingFolder.lastIndexOf("_"));

					// The display name always follows the folder-derived name when the two differ,
					// ignoring case.
					if (!deviceName.equalsIgnoreCase(referenceProcessedFolder)) {
						deviceName = referenceProcessedFolder;
					}
					String identifier = jsondevicelist.getString("Identifier");

					String backupTime = "";
					// The two extra fields are read only for this one device type and are stored,
					// as empty strings when absent, only for that type.
					if (deviceType.equalsIgnoreCase("FACEBOOK") && jsondevicelist.has("BackupTime"))
						backupTime = jsondevicelist.getString("BackupTime");

					String fbStatus = "";
					if (deviceType.equalsIgnoreCase("FACEBOOK") && jsondevicelist.has("FBStatus"))
						fbStatus = jsondevicelist.getString("FBStatus");
					deviceListItem.put("Name", deviceName);
					deviceListItem.put("Type", deviceType);
					// A nickname is stored only when present and non-empty, so lookups can treat a
					// missing key as no nickname.
					if (deviceNickname != null && !deviceNickname.equalsIgnoreCase(""))
						deviceListItem.put("Nickname", deviceNickname);
					deviceListItem.put("ReferencingFolder", deviceReferencingFolder);
					deviceListItem.put("Identifier", identifier);
					if (deviceType.equalsIgnoreCase("FACEBOOK")) {
						deviceListItem.put("BackupTime", backupTime);
						deviceListItem.put("FBStatus", fbStatus);
					}
					deviceList.add(deviceListItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs only when the JSON has a "devices" key; without it DeviceList is left
				// unchanged.
				DeviceList.setDevices(deviceList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Runs for the cancel-download button; it joins the row's reference folder and name into one
	 * path and hands it to the activity's onDownloadFinishedToPath with "1".
	 */
	private void openFolder(int position) {
		if(getCursor() == null) return;
		getCursor().moveToPosition(position);

		int fileNamePos = getCursor().getColumnIndex("filename");
		String fileName = getCursor().getString(fileNamePos);

		int folderPos = getCursor().getColumnIndex("referencefolder");
		String folder = getCursor().getString(folderPos);

		// Adds a slash only when the folder lacks one: "/docs" and "/docs/" with "a.txt" both give
		// "/docs/a.txt".
		String path = folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;

		if (context instanceof SyncFileListActivity) {
			((SyncFileListActivity) context).onDownloadFinishedToPath(path, "1");
		}
	}

	/**
	 * Runs for the cancel-upload button; moveToPosition returns false for an out-of-range
	 * position, and then nothing is sent.
	 */
	private void cancelUpload(int position) {

		if(getCursor() != null)
		{
			if (getCursor().moveToPosition(position)) {

				int fileNamePos = getCursor().getColumnIndex("filename");
				String fileName = getCursor().getString(fileNamePos);

				int folderPos = getCursor().getColumnIndex("referencefolder");
				String folder = getCursor().getString(folderPos);

				int filePAthPos = getCursor().getColumnIndex("filesrcpath");
				String path = getCursor().getString(filePAthPos);
				// Passes the row's local source path, name and reference folder to the fragment's
				// uploadFile, which decides what to do with that entry.
				actions.uploadFile(path, fileName, folder);
			}
		}

	}

	public int getListMode() {
		return listMode;
	}

	/**
	 * viewType is ignored, so every row uses the same layout; attachToRoot is false because
	 * RecyclerView adds the view itself.
	 */
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

		View listItemView = inflater.inflate(R.layout.listitem, parent, false);

		ItemViewHolder viewHolder = new ItemViewHolder(listItemView);
		return viewHolder;
	}

	/**
	 * Reads the row the cursor currently points at; the order matters, since the final list-mode
	 * block overrides controls set by the type and status branches before it.
	 */
	@Override
	public void bindView(ItemViewHolder holder, Cursor cursor, int position) {

		String file_type = cursor.getString(cursor.getColumnIndex("filetype"));
		String file_name = cursor.getString(cursor.getColumnIndex("filename"));
		String file_size = cursor.getString(cursor.getColumnIndex("contentlength"));
		String file_lmd = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
		String hasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));

		String parentFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
		String dev_type = cursor.getString(cursor.getColumnIndex("devicetype"));
		String version = cursor.getString(cursor.getColumnIndex("version"));
		String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
		int downloadFileStatusPos = cursor.getColumnIndex("downloadfilestatus");

		int fileUploadStatusPos = cursor.getColumnIndex("uploadstatus");
		String fileUploadStatus = cursor.getString(fileUploadStatusPos);

		int fileSrcPathPos = cursor.getColumnIndex("filesrcpath");
		String fileSrcPath = cursor.getString(fileSrcPathPos);

		// A null date becomes empty, so the parse below fails and the fallback leaves it empty
		// instead of formatting a timestamp.
		String lmd = file_lmd;
		if (lmd == null) {
			lmd = "";
		}
		Locale myLocale = new Locale("en");
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", myLocale);
		SimpleDateFormat dd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", myLocale);
		// The preference defaults to "MM/DD/YYYY"; null or "DD/MM/YYYY" keeps day first, and any
		// value not matched below also keeps the day-first pattern set just above.
		String dateFormat = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE)
				.getString("DateFormat", "MM/DD/YYYY");
		if (dateFormat == null || dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
			dd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", myLocale);
		} else if (dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
			dd = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", myLocale);
		} else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
			dd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", myLocale);
		}

		// Rows of type "0" keep the raw stored value; other rows are parsed as year/month/day and
		// re-emitted in the chosen pattern, so with "MM/DD/YYYY" the month moves first and the
		// time is kept.
		if (!file_type.equals("0")) {
			try {
				Date d = dfs.parse(lmd);
				lmd = dd.format(d);
			} catch (ParseException e) {
				// Not a formatted date: treat the value as epoch milliseconds
				if (!lmd.equals("")) {
					lmd = dd.format(new Date(Long.parseLong(lmd)));
				}
			}
		}

		// Full remote path of the row, built like openFolder's path; it keys the download status,
		// the selection and the content description.
		String referenceFolder = parentFolder.endsWith("/") ? parentFolder + file_name : parentFolder + "/" + file_name;
		String downloadFileStatus = AppUtils.getDownloadStatus(context, referenceFolder);

		// The activity returns "0" or "1" here, and the value decides later whether the offline
		// icon can appear.
		String displayFolder = ((SyncFileListActivity) context).resolveFileDirectory(context, file_name, parentFolder, "1");

		if (dev_type == null) {
			dev_type = "";
		}
		// Holders are recycled, so the views the branches below change are first reset here;
		// without this a row would keep icons or progress left from another row.
		holder.row.setContentDescription(referenceFolder);
		holder.topLayout.setBackgroundResource(R.color.white);
		holder.strokeView.setVisibility(View.GONE);
		holder.cancelDownloadButton.setTag(referenceFolder);
		// The restore button carries the cursor position of the row it was bound for.
		holder.restoreButton.setTag(cursor.getPosition());
		holder.favIcon.setVisibility(View.GONE);
		holder.icon.setVisibility(View.VISIBLE);
		holder.size.setVisibility(View.GONE);
		holder.date.setVisibility(View.GONE);
		holder.fbProgress.setVisibility(View.INVISIBLE);
		holder.fbDoneIcon.setVisibility(View.GONE);

		// Type "0" rows get device or folder icons and no size, date or thumbnail.
		if (file_type.equalsIgnoreCase("0")) {
			// The row named like the phone gets its own background, and a stroke under it only
			// when the list holds more than one item.
			if (file_name.equals(context.getResources().getString(R.string.DEFAULT_PHONE_NAME))) {
				holder.icon.setImageResource(R.drawable.android_ft);
				if (dev_type.equals("folder")) {
					holder.icon.setImageResource(R.drawable.folder_ft);
				}
				holder.topLayout.setBackgroundResource(R.drawable.myphonebackup_bg);
				if (getItemCount() > 1)
					holder.strokeView.setVisibility(View.VISIBLE);
			} else {
				String deviceIdentifier = "";
				// Only device rows look up an identifier and show a nickname or name from
				// DeviceList; for other rows the identifier stays empty and is still used as the
				// preference key further down.
				if (isDevice.equals("1")) {
					deviceIdentifier = AppUtils.findIdentifier(file_name, DeviceList.getDevices(context));
					file_name = AppUtils.findNicknameOrName(file_name, DeviceList.getDevices(context));
				}

				if (dev_type.equalsIgnoreCase("android"))
					holder.icon.setImageResource(R.drawable.android_ft);
				else if (dev_type.equalsIgnoreCase("iphone"))
					holder.icon.setImageResource(R.drawable.iphone_ft);
				else if (dev_type.equalsIgnoreCase("ipad"))
					holder.icon.setImageResource(R.drawable.ipad_ft);
				else if (dev_type.equalsIgnoreCase("ipod touch"))
					holder.icon.setImageResource(R.drawable.iphone_ft);
				else if (dev_type.equalsIgnoreCase("WindowsPhone"))
					holder.icon.setImageResource(R.drawable.windows_ft);
				else if (dev_type.equalsIgnoreCase("INSTAGRAM")) {
					// While the backup is marked started, the progress bar shows and a new import
					// task is created and run on the default executor unless its importSuccess
					// flag is already set; otherwise the "completed" flag shows the done icon and
					// every other case hides both indicators.
					boolean isInstagramBackupSuccess = false;
					holder.icon.setImageResource(R.drawable.instagram_ft);
					SharedPreferences facebookPrefs = AppPrefs.getPreferences();
					boolean isInstagramBackupStarted = AppUtils.isInstagramBackupStarted(context);
					if (isInstagramBackupStarted) {
						holder.fbProgress.setVisibility(View.VISIBLE);
						InstagramImportTask InstagramImport = new InstagramImportTask(context);
						if (!InstagramImport.importSuccess)
							InstagramImport.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new String[] {});
					} else {
						isInstagramBackupSuccess = facebookPrefs.getBoolean("completed", false);
						if (isInstagramBackupSuccess) {
							if (holder.favIcon.getVisibility() == View.VISIBLE)
								holder.favIcon.setVisibility(View.INVISIBLE);
							holder.fbProgress.setVisibility(View.INVISIBLE);
							holder.fbDoneIcon.setVisibility(View.VISIBLE);
						} else {
							isInstagramBackupSuccess = facebookPrefs.getBoolean("incomplete", false);
							if (isInstagramBackupSuccess) {
								holder.fbProgress.setVisibility(View.INVISIBLE);
								holder.fbDoneIcon.setVisibility(View.GONE);
							} else {
								holder.fbProgress.setVisibility(View.INVISIBLE);
								holder.fbDoneIcon.setVisibility(View.GONE);
							}
						}
					}
				} else if (dev_type.equalsIgnoreCase("FACEBOOK")
						|| dev_type.contains("FACEBOOK")) {

					holder.icon.setImageResource(R.drawable.facebook_icon);

					if (AppUtils.getPreferenceString(context, deviceIdentifier).equalsIgnoreCase("started")) {
						holder.fbProgress.setVisibility(View.VISIBLE);

						ArrayList<String> arrFacebookFolderIdsStarted = AppUtils.findFacebookIdsByType(context,
								"started");
						new FacebookImportTask(context, arrFacebookFolderIdsStarted);
					} else if (AppUtils.getPreferenceString(context, deviceIdentifier).equalsIgnoreCase("completed")) {
						if (holder.favIcon.getVisibility() == View.VISIBLE)
							holder.favIcon.setVisibility(View.INVISIBLE);
						holder.fbProgress.setVisibility(View.INVISIBLE);
						holder.fbDoneIcon.setVisibility(View.VISIBLE);
					} else if (AppUtils.getPreferenceString(context, deviceIdentifier).equalsIgnoreCase("incomplete")) {
						holder.fbProgress.setVisibility(View.INVISIBLE);
						holder.fbDoneIcon.setVisibility(View.GONE);
					} else {
						holder.fbProgress.setVisibility(View.INVISIBLE);
						holder.fbDoneIcon.setVisibility(View.GONE);
					}
				} else if (!dev_type.equalsIgnoreCase("")) {
					if (dev_type.equalsIgnoreCase("folder")) {
						holder.icon.setImageResource(R.drawable.folder_ft);
					} else {
						// Any other device type gets the default folder icon
						holder.icon.setImageResource(R.drawable.folder_ft);
					}
				} else {
					// Any other device type gets the default folder icon
					holder.icon.setImageResource(R.drawable.folder_ft);

				}
				// Checks the parent path with a trailing slash against the devices' referenced
				// folders; inside such a folder the fixed names below replace the icon, and other
				// names keep the one chosen above.
				isSyncedFolder = AppUtils.isReferencedFolder(parentFolder + "/", DeviceList.getDevices(context));
				if (isSyncedFolder) {
					if (file_name.equals("Contacts")) {
						holder.icon.setImageResource(R.drawable.contacticon_ft);
					} else if (file_name.equals("Photos")) {
						holder.icon.setImageResource(R.drawable.photosicon_ft);
					} else if (file_name.equals("Videos")) {
						holder.icon.setImageResource(R.drawable.vedioicon_ft);
					} else if (file_name.equals("Calendar")) {
						holder.icon.setImageResource(R.drawable.calendaricon_ft);
					} else if (file_name.equals("Call Logs")) {
						holder.icon.setImageResource(R.drawable.calllogs_ft);
					} else if (file_name.equals("SMS")) {
						holder.icon.setImageResource(R.drawable.sms_ft);
					} else if (file_name.equals("Apps")) {
						holder.icon.setImageResource(R.drawable.app_ft);

					} else if (file_name.equals("Other Files")) {
						holder.icon.setImageResource(R.drawable.sd_ft);

					} else if (file_name.equals("Music")) {
						holder.icon.setImageResource(R.drawable.musicset_ft);
					}
				}
			}
		} else {
			// The extension is everything after the last dot: "photo.jpg" gives "jpg", and a name
			// without a dot gives the whole name because lastIndexOf returns -1.
			String ext = file_name.substring(file_name.lastIndexOf(".") + 1);

			holder.icon.setImageResource(AppUtils.getFileIconResource(ext));
		}
		// Without the "showFullFileName" preference, long names fit one line with the middle
		// replaced by an ellipsis.
		if (prefs.getBoolean("showFullFileName", false)) {
			holder.name.setSingleLine(false);
			holder.name.setEllipsize(null);
		} else {
			holder.name.setSingleLine(true);
			holder.name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		}
		holder.name.setText(file_name);

		if (file_type.equals("0")) {
			holder.favIcon.setVisibility(View.GONE);
			if (holder.videoIcon.getVisibility() == View.VISIBLE)
				holder.videoIcon.setVisibility(View.GONE);
		} else {

			// The video badge appears only for rows of file type "1" whose name the helper takes
			// as a video.
			if (AppUtils.isVideoFile(file_name) && file_type.equals("1")) {
				holder.videoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.videoIcon.setVisibility(View.GONE);
			}

			if (displayFolder.equalsIgnoreCase("0"))
				holder.favIcon.setVisibility(View.GONE);

			// Upload status "new" shows the waiting text and the cancel-upload button; when a
			// local source path exists, Glide loads that file as the icon with the type icon as
			// placeholder.
			if (fileUploadStatus.equalsIgnoreCase("new")) {
				holder.size.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
				holder.restoreButton.setVisibility(View.GONE);
				holder.cancelDownloadButton.setVisibility(View.GONE);
				holder.waitingText.setVisibility(View.VISIBLE);
				holder.uploadProgress.setVisibility(View.GONE);
				holder.cancelUploadButton.setVisibility(View.VISIBLE);

				if (!fileSrcPath.equals("")) {
					String ext = file_name.substring(file_name.lastIndexOf(".") + 1);

					File file = new File(fileSrcPath);

					Glide.with(context)
							.load(Uri.fromFile(file))
							.placeholder(AppUtils.getFileIconResource(ext))
							.centerCrop()
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(holder.icon);
				}

			} else if (fileUploadStatus.equalsIgnoreCase("started")) {
				holder.size.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
				holder.restoreButton.setVisibility(View.GONE);
				holder.cancelDownloadButton.setVisibility(View.GONE);
				holder.waitingText.setVisibility(View.GONE);
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.cancelUploadButton.setVisibility(View.VISIBLE);

				// The fragment tracks progress by local source path; a missing entry shows zero.
				Integer uploadProgressVal = actions.getUploadProgress(fileSrcPath);
				if (uploadProgressVal != null) {
					holder.uploadProgress.setProgress(uploadProgressVal);
				} else {
					holder.uploadProgress.setProgress(0);
				}

				if (!fileSrcPath.equals("")) {
					String ext = file_name.substring(file_name.lastIndexOf(".") + 1);

					File file = new File(fileSrcPath);
					Glide.with(context)
							.load(Uri.fromFile(file))
							.placeholder(AppUtils.getFileIconResource(ext))
							.centerCrop()
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(holder.icon);
				}

			} else {
				// Any other upload status shows the size and date, and the download state then
				// picks the buttons and the date colour.
				if (!fileSrcPath.equals("")) {
					String ext = file_name.substring(file_name.lastIndexOf(".") + 1);
					File file = new File(fileSrcPath);
					Glide.with(context)
							.load(Uri.fromFile(file))
							.placeholder(AppUtils.getFileIconResource(ext))
							.centerCrop()
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(holder.icon);
				}
				holder.waitingText.setVisibility(View.GONE);
				holder.uploadProgress.setVisibility(View.GONE);
				holder.cancelUploadButton.setVisibility(View.GONE);
				holder.size.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				holder.size.setText(AppUtils.formatByteSize(file_size));

				// A finished download wins over the stored download status string.
				if (AppUtils.isDownloadFinished(context, referenceFolder)) {
					holder.date.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
					holder.date.setText(lmd);
					holder.cancelDownloadButton.setVisibility(View.GONE);
				} else {

					if (downloadFileStatus == null) {
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.date.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.date.setText(lmd);
					} else if (downloadFileStatus.equals("finished") || downloadFileStatus.equals("notinqueue")) {
						holder.date.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.date.setText(lmd);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.restoreButton.setVisibility(View.VISIBLE);
					} else if (downloadFileStatus.equals("new")
							|| downloadFileStatus.equalsIgnoreCase("fileinqueue")) {
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
						holder.restoreButton.setVisibility(View.GONE);
						if (downloadFileStatus.equals("started")) {
							holder.date.setTextColor(Color.RED);
						} else {
							holder.date.setTextColor(Color.RED);
							holder.date.setText(R.string.MESG_FAV_DOWNLOADING);
						}
					} else if (downloadFileStatus.equals("started")) {
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
						holder.date.setTextColor(Color.RED);
					} else {
						holder.restoreButton.setVisibility(View.VISIBLE);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.date.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.date.setText(lmd);
					}

				}
			}
			// The offline icon appears only when the activity returns "1" and
			// resolveDestinationName does not return "FAILED".
			if (displayFolder.equalsIgnoreCase("1")) {
				String identifier = ((SyncFileListActivity) context).resolveDestinationName(context, file_name, parentFolder, "1");
				if (!identifier.equalsIgnoreCase("FAILED")) {
					holder.favIcon.setVisibility(View.VISIBLE);
					holder.favIcon.setImageResource(R.drawable.offline_only);
				}
			}

			String ext = file_name.substring(file_name.lastIndexOf(".") + 1);

			// A row flagged "y" gets a thumbnail: the local source file when there is one,
			// otherwise the remote getThumbnail URL built below.
			if (hasThumbnail.equalsIgnoreCase("y")) {

				String pvtKey = prefs.getString("encpassword", "");
				syncEnabled = prefs.getString("syncEnabled", "");
				if (pvtKey == null)
					pvtKey = "";
				// The stored key is encrypted before use only when non-empty; an empty key is sent
				// as an empty parameter.
				if (!pvtKey.equalsIgnoreCase(""))
					pvtKey = AppUtils.encryptPassword(context.getApplicationContext(), pvtKey);

				thumbVersion = AppUtils.lookupValue(context, file_name, parentFolder, true);

				String username = prefs.getString("idrivesync_username", "");
				String password = prefs.getString("idrivesync_password", "");
				String server_address = prefs.getString("idrive_sync_server_address", "");
				if (username == null) {
					username = "";
				}
				if (password == null) {
					password = "";
				}
				if (pvtKey == null) {
					pvtKey = "";
				}
				// If encoding throws, the URL stays empty and that empty string is what
				// loadThumbnailWithFallback receives; the version value is appended without
				// encoding.
				String thumbnailURL = "";
				try {
					thumbnailURL = "https://" + server_address + "/sc/evs/getThumbnail" + "?uid="
							+ URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
							+ "&p=" + URLEncoder.encode(referenceFolder, "UTF-8") + "&thumbnail_type=T" + "&version="
							+ thumbVersion + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (!fileSrcPath.equals("")) {
					AppUtils.loadThumbnail(context, new DrawableImageViewTarget(holder.icon),
							Uri.fromFile(new File(fileSrcPath)), ext);
				} else {
					AppUtils.loadThumbnailWithFallback(context, holder.icon, thumbnailURL, file_size);
				}

			} else {

				holder.icon.setImageResource(AppUtils.getFileIconResource(ext));
			}
		}

		// Runs after every branch above and overrides the upload and download controls; in default
		// mode the checkbox is always hidden.
		if (listMode == UploadColumns.DEFAULT_MODE) {

			holder.checkBox.setVisibility(View.GONE);
			if (fileUploadStatus.equalsIgnoreCase("new")) {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.cancelUploadButton.setVisibility(View.VISIBLE);
				holder.waitingText.setVisibility(View.VISIBLE);
				holder.restoreButton.setVisibility(View.GONE);
				holder.cancelDownloadButton.setVisibility(View.GONE);
			} else if (fileUploadStatus.equalsIgnoreCase("started")) {
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.cancelUploadButton.setVisibility(View.VISIBLE);
				holder.waitingText.setVisibility(View.GONE);
				holder.restoreButton.setVisibility(View.GONE);
				holder.cancelDownloadButton.setVisibility(View.GONE);
			} else {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.cancelUploadButton.setVisibility(View.GONE);
				holder.waitingText.setVisibility(View.GONE);
				if (downloadFileStatus == null || downloadFileStatus.equals("finished")
						|| downloadFileStatus.equals("notinqueue")) {

					// During a copy or move the restore button stays hidden so a finished row
					// offers no restore.
					if (this.action.equalsIgnoreCase("copyOrMove")) {

						holder.restoreButton.setVisibility(View.GONE);

					} else {
						holder.restoreButton.setVisibility(View.VISIBLE);
					}
					holder.cancelDownloadButton.setVisibility(View.GONE);
					holder.date.setText(lmd);
				} else if (downloadFileStatus.equals("new") || downloadFileStatus.equals("started")
						|| downloadFileStatus.equalsIgnoreCase("fileinqueue")) {
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// In selection mode the checkbox is shown only for rows with no pending upload and a
			// finished or absent download; elsewhere it stays hidden but its tick still follows
			// the selection.
			if (!fileUploadStatus.equalsIgnoreCase("new")) {
				if (fileUploadStatus.equalsIgnoreCase("started")) {
					holder.uploadProgress.setVisibility(View.VISIBLE);
					holder.cancelUploadButton.setVisibility(View.VISIBLE);
					holder.waitingText.setVisibility(View.GONE);
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);

					holder.checkBox.setVisibility(View.GONE);

					if (selection.contains(referenceFolder)) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
				} else {
					holder.uploadProgress.setVisibility(View.GONE);
					holder.cancelUploadButton.setVisibility(View.GONE);
					holder.waitingText.setVisibility(View.GONE);
					if (downloadFileStatus == null || downloadFileStatus.equals("finished")
							|| downloadFileStatus.equals("notinqueue")) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						if (selection.contains(referenceFolder)) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
					} else if (downloadFileStatus.equals("new")
							|| downloadFileStatus.equals("started")
							|| downloadFileStatus.equalsIgnoreCase("fileinqueue")) {

						holder.checkBox.setVisibility(View.GONE);
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
						if (selection.contains(referenceFolder)) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
					} else {
						// An unknown download status returns early, leaving the controls set by
						// the earlier block and the checkbox as it was.
						return;
					}
				}
			} else {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.cancelUploadButton.setVisibility(View.VISIBLE);
				holder.waitingText.setVisibility(View.VISIBLE);
				holder.restoreButton.setVisibility(View.GONE);
				holder.cancelDownloadButton.setVisibility(View.GONE);

				holder.checkBox.setVisibility(View.GONE);
				if (selection.contains(referenceFolder)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
		}

	}

	/**
	 * Clearing the Glide request cancels a pending load, so a late image cannot land in a holder
	 * already bound to another row.
	 */
	@Override
	public void onViewRecycled(ItemViewHolder holder) {
		super.onViewRecycled(holder);
		ImageView imageView = holder.icon;


		Glide.with(imageView.getContext())
				.clear(imageView);

	}


	/**
	 * Only stores the values; rows already bound keep their look until they are bound again.
	 */
	public void setMode(int mode, String actionName) {

		listMode = mode;
		action = actionName;

	}

	/**
	 * Looks up each child view once and registers itself as the click listener for the three
	 * buttons and the row, and as the row's long-click listener.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		ImageView icon;
		TextView date;
		TextView size;
		TextView name;
		ImageView favIcon;
		CheckBox checkBox;
		ImageView restoreButton;
		ImageView cancelDownloadButton;
		View row;
		View strokeView;
		ViewGroup topLayout;
		ImageView videoIcon;
		ProgressBar fbProgress;
		ImageView fbDoneIcon;
		ProgressBar uploadProgress;
		TextView waitingText;
		ImageView cancelUploadButton;

		public ItemViewHolder(View row) {
			super(row);
			this.row = row;

			icon = (ImageView) row.findViewById(R.id.id_listimage);
			name = (TextView) row.findViewById(R.id.listdata);
			size = (TextView) row.findViewById(R.id.size);
			date = (TextView) row.findViewById(R.id.lmd);
			favIcon = (ImageView) row.findViewById(R.id.id_fav);
			checkBox = (CheckBox) row.findViewById(R.id.id_checkBox);
			restoreButton = (ImageView) row.findViewById(R.id.id_restore);
			cancelDownloadButton = (ImageView) row.findViewById(R.id.id_download_cancel);
			strokeView = (View) row.findViewById(R.id.id_cel_strock);
			topLayout = (ViewGroup) row.findViewById(R.id.topLayout);
			videoIcon = (ImageView) row.findViewById(R.id.vdoIcon);
			fbProgress = (ProgressBar) row.findViewById(R.id.progressBarFB);
			fbDoneIcon = (ImageView) row.findViewById(R.id.id_fb_done);
			uploadProgress = (ProgressBar) row.findViewById(R.id.upload_progress);
			waitingText = (TextView) row.findViewById(R.id.waitingUpload);
			cancelUploadButton = (ImageView) row.findViewById(R.id.id_upload_cancel);
			cancelDownloadButton.setOnClickListener(this);
			cancelUploadButton.setOnClickListener(this);
			restoreButton.setOnClickListener(this);
			getLayoutPosition();
			this.row.setOnClickListener(this);
			this.row.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Dispatches by the clicked view's id; the position is taken at click time because
			// rows can move after binding, and a row tap falls through to the default case.
			switch (view.getId()) {
				case R.id.id_download_cancel:
					openFolder(getLayoutPosition());
					break;
				case R.id.id_restore:
					FileListAdapter.this.onDeviceClick(getLayoutPosition());
					break;
				case R.id.id_upload_cancel:
					cancelUpload(getLayoutPosition());
					break;
				default:
					onItemSelect(getLayoutPosition(), checkBox);
					break;
			}
		}

		/**
		 * Returns false, so the long press is not consumed and the platform may still run the
		 * row's click handler on release.
		 */
		@Override
		public boolean onLongClick(View view) {

			// set the selection items
			FileListAdapter.this.onItemLongPress(getLayoutPosition(), checkBox);
			return false;
		}
	}

	/**
	 * Maps each selected path to its details, while checkedCount is kept apart from the map size
	 * and changes only through the flags passed to add and remove.
	 */
	public class Selection {
		public HashMap<String, HashMap<String, String>> items = new HashMap<String, HashMap<String, String>>();
		int checkedCount = 0;

		public void clear() {
			items.clear();
			checkedCount = 0;
		}

		public boolean contains(String key) {
			return items.containsKey(key);
		}

		/**
		 * Answers from the counter, not from the map, so it can be false while items are stored
		 * with unchecked flags.
		 */
		public boolean hasChecked() {
			return checkedCount > 0;
		}

		public HashMap<String, String> getDetails(String key) {
			return items.get(key);
		}

		public Set<String> keys() {
			return items.keySet();
		}

		/**
		 * Adding the same path twice keeps one map entry but counts twice when both calls pass
		 * true: two such adds give size2() 1 and checkedCount 2.
		 */
		public void add(String itemPath, HashMap<String, String> itemDetails, boolean checkBoxChecked) {
			items.put(itemPath, itemDetails);
			if(checkBoxChecked)
				++checkedCount;
		}

		/**
		 * The count follows the flag, not the map, so callers must pass the same flag they used
		 * when adding; removing a path that is absent still lowers the count when the flag is
		 * true.
		 */
		public void remove(String deleteItemPath,boolean checkBoxChecked) {
			items.remove(deleteItemPath);
			if(checkBoxChecked)
				--checkedCount;
		}

		/**
		 * Number of stored paths, whatever flags they were added with.
		 */
		public int size2() {
			return items.size();
		}
	}

}
