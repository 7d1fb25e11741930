/*
 * Binds rows of a sync file-listing cursor to RecyclerView items and sends taps back to the
 * hosting SyncFileListActivity and SyncFileListFragment. For each row, onBindViewHolder joins the
 * referencefolder and filename columns into a full object path. That path keys the restore-status
 * lookup, the thumbnail request and the edit-mode selection held in checkBoxMap. Bind picks an
 * icon from the device type, a phone-folder child name or the file extension, then lays out the
 * upload and restore controls. Its last pass applies the mode set through setMode and re-sets most
 * of those controls. Click handlers re-read the tapped row by moving the shared cursor to the
 * holder's layout position, and the constructor fills the shared DeviceList from stored JSON when
 * it is empty.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;
import com.dordero.android.idriveonline.fragments.SyncFileListFragment;
import com.dordero.android.idriveonline.instagram.TrackInstagramBackup;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.TrackFacebookBackup;
import com.dordero.android.idriveonline.util.Utility;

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
 * Extends a cursor-backed RecyclerView adapter, so getCursor() is the live result set; bind reads
 * the cursor it is handed without moving it, while the click helpers below move getCursor()
 * themselves.
 */
public class SyncFileListAdapter extends MyCursorAdapterForRecyclerView<SyncFileListAdapter.ViewHolder> {

	Context myCon;
	SharedPreferences settings;
	/**
	 * Edit-mode selections keyed by full object path; the adapter itself never adds entries, and
	 * bind only reads the map to restore each checkbox's checked state.
	 */
	public EditModeHashmap checkBoxMap;
	LayoutInflater layoutInflater;
	boolean isFromListing = false;
	SyncFileListActivity fileListActivity;
	/**
	 * Any value other than Constants.NON_EDIT_MODE takes the edit-mode branch at the end of bind.
	 */
	private int mode = Constants.NON_EDIT_MODE;
	String strDeviceid = "";
	String strDeviceName = "";
	boolean isPhoneFolder = false;

	private ImageFetcher mImageFetcher = null;
	String strVersion = "";
	/**
	 * Loaded from the syncEnabled preference in the constructor and reloaded whenever a row with a
	 * thumbnail is bound.
	 */
	public String strSyncEnabled = "";
	private int lastPosition = -1;
	/**
	 * Receives tap, long-press and upload-cancel callbacks, and supplies upload progress for rows
	 * that are being uploaded.
	 */
	private SyncFileListFragment fileFragment = null;

	/**
	 * Holds the second argument of setMode; the value "copyOrMove", in any case, hides the restore
	 * button in non-edit mode.
	 */
	private String fromCopyOrMove = "";

	/**
	 * The context must be a SyncFileListActivity, because it is cast to one here and again in
	 * bind; the preferences used for settings come from the IDrivePrefFile store.
	 */
	public SyncFileListAdapter(Context context, Cursor c, ImageFetcher imageFetcher, SyncFileListFragment fragment) {

		super(context, c);
		myCon = context;
		checkBoxMap = new EditModeHashmap();
		settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
		layoutInflater = (LayoutInflater) myCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strDeviceid = Utility.getDeviceID(context);
		strDeviceName = android.os.Build.MODEL;
		mImageFetcher = imageFetcher;
		strSyncEnabled = settings.getString("syncEnabled", "");
		fileListActivity = (SyncFileListActivity) context;
		isFromListing = true;
		this.fileFragment = fragment;

		// DeviceList is shared state, so it is rebuilt from the stored devicelist JSON only when
		// it is absent or empty; an adapter created later reuses the list that already exists.
		if (DeviceList.getDeviceList(myCon) == null || DeviceList.getDeviceList(myCon).size() <= 0) {
			setDeviceList();
		}
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		// Cancels any Glide load still aimed at this holder's image, so a slow request for the old
		// row cannot paint over the row the holder is rebound to.
		Glide.with(myCon).clear(holder.imgbt);
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
		// Inflated with attachToRoot false because RecyclerView attaches item views itself.
		final View view = layoutInflater.inflate(R.layout.listitem, viewGroup, false);
		return new ViewHolder(view);
	}

	/**
	 * Caches the row's child views once per holder; because holders are reused across rows, bind
	 * has to set every state-dependent view on each call.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		View mView;
		ImageView imgbt;
		TextView filnameView;
		TextView filesizeView;
		TextView lmdView;
		ImageView fav;
		CheckBox checkbox;
		ImageView restore;
		ImageView cancel;
		View bottomStroke;
		ViewGroup topLayout;
		ImageView vdoBut;
		ProgressBar progressbar;
		ImageView fb_Tick;
		ProgressBar uploadProgress;
		TextView waitingUpload;
		ImageView uploadcancel;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			imgbt = (ImageView) view.findViewById(R.id.id_listimage);
			filnameView = (TextView) view.findViewById(R.id.listdata);
			filesizeView = (TextView) view.findViewById(R.id.size);
			lmdView = (TextView) view.findViewById(R.id.lmd);
			fav = (ImageView) view.findViewById(R.id.id_fav);

			checkbox = (CheckBox) view.findViewById(R.id.id_checkBox);
			restore = (ImageView) view.findViewById(R.id.id_restore);
			cancel = (ImageView) view.findViewById(R.id.id_download_cancel);
			bottomStroke = view.findViewById(R.id.id_cel_strock);
			topLayout = (ViewGroup) view.findViewById(R.id.topLayout);
			vdoBut = (ImageView) view.findViewById(R.id.vdoIcon);
			progressbar = (ProgressBar) view.findViewById(R.id.progressBarFB);
			fb_Tick = (ImageView) view.findViewById(R.id.id_fb_done);

			uploadProgress = (ProgressBar) view.findViewById(R.id.upload_progress);
			waitingUpload = (TextView) view.findViewById(R.id.waitingUpload);
			uploadcancel = (ImageView) view.findViewById(R.id.id_upload_cancel);

			// Only the two cancel buttons and the restore button get their own listener; a tap
			// anywhere else on the row reaches the row view's listener set below.
			cancel.setOnClickListener(this);
			uploadcancel.setOnClickListener(this);
			restore.setOnClickListener(this);

			getLayoutPosition();

			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time rather than captured during bind, so it matches the
			// row currently shown even after items have moved.
			switch (v.getId()) {
				case R.id.id_download_cancel:
					stopdownload(getLayoutPosition());
					break;
				case R.id.id_restore:
					restorefile(getLayoutPosition());
					break;
				case R.id.id_upload_cancel:
					stopupload(getLayoutPosition());
					break;
				default:
					// A tap on the row itself lands here and passes the holder's checkbox along
					// with the row's position.
					onItemClickListener(getLayoutPosition(), checkbox);
					break;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			onItemLongClickListener(getLayoutPosition(), checkbox);
			// Returning false leaves the long press unconsumed, so the framework may also deliver
			// a normal click when the finger lifts.
			return false;
		}

	}

	/**
	 * Reads every needed column by name, formats the date, picks the icon and status controls, and
	 * then applies the mode pass at the end.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, Cursor cursor, int i) {

		final String strFileType = cursor.getString(cursor.getColumnIndex("filetype"));
		String strFileName = cursor.getString(cursor.getColumnIndex("filename"));

		final String strContentLength = cursor.getString(cursor.getColumnIndex("contentlength"));
		String strLastModifiedDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
		String strHasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
		String strFolderName = cursor.getString(cursor.getColumnIndex("referencefolder"));
		String strDeviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
		cursor.getString(cursor.getColumnIndex("version"));
		String strIsDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
		cursor.getColumnIndex("downloadfilestatus");
		String strUploadStatus = cursor.getString(cursor.getColumnIndex("uploadstatus"));
		String strSrcPath = cursor.getString(cursor.getColumnIndex("filesrcpath"));

		Date date = null;
		String dateFinal = "";

		String dateFormat = "";

		// A null date becomes empty, so the parse below throws and the empty check then skips the
		// millisecond fallback, leaving the date blank.
		if (strLastModifiedDate == null) {
			strLastModifiedDate = "";
		}

		// Dates are parsed and printed with an English locale, so the result does not depend on
		// the device's locale.
		final Locale myLocale = new Locale("en");

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", myLocale);
		SimpleDateFormat outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", myLocale);
		SharedPreferences preferences = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), 0);
		// The per-user DateFormat preference picks the output pattern and is compared
		// case-insensitively; a missing key yields MM/DD/YYYY, and an unrecognised value keeps the
		// dd/MM/yyyy pattern created above.
		dateFormat = preferences.getString("DateFormat", "MM/DD/YYYY");
		if (dateFormat == null || dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
			outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", myLocale);
		} else if (dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
			outSDF = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", myLocale);
		} else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
			outSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", myLocale);
		}

		// Only rows whose filetype is not "0" have their date reformatted. For example, with
		// MM/DD/YYYY selected, a value stored as yyyy/MM/dd HH:mm:ss is printed as MM/dd/yyyy
		// HH:mm:ss with the same time.
		if (!strFileType.equals("0")) {
			try {
				date = sdf1.parse(strLastModifiedDate);

			} catch (ParseException e) {
				// Not a formatted date; treat the value as a timestamp in milliseconds
				if (!strLastModifiedDate.equals("")) {
					strLastModifiedDate = outSDF.format(new Date(Long.parseLong(strLastModifiedDate)));
				}
			}
			if (date != null) {
				dateFinal = outSDF.format(date);
				strLastModifiedDate = dateFinal;
			}
		}

		//keep already selected files in edit mode by using checkbox id.
		String objectFullPath = "";
		// Avoids a doubled slash: folder "/A/B" with name "c.jpg" gives "/A/B/c.jpg", and folder
		// "/A/" with the same name gives "/A/c.jpg".
		if (strFolderName.endsWith("/")) {
			objectFullPath = strFolderName + strFileName;
		} else {
			objectFullPath = strFolderName + "/" + strFileName;
		}

		// Restore status for this path; null means no status is recorded, and the values
		// "finished", "notinqueue", "new", "fileinqueue" and "started" are handled separately
		// below.
		String restoreQufverInfo = Utility.getRestoreStatusForPath(myCon, objectFullPath);
		// The result is compared below against "0" and "1" to decide whether the offline badge is
		// drawn.
		String isFileInOffline = ((SyncFileListActivity) myCon).isFileInOffline(myCon, strFileName, strFolderName, "1");

		if (strDeviceType == null) {
			strDeviceType = "";
		}
		String objPath = "";
		if (strFolderName.endsWith("/")) {
			objPath = strFolderName + strFileName;
		} else {
			objPath = strFolderName + "/" + strFileName;
		}
		// The content description is set to the object path, then the background, divider, badge,
		// size, date, spinner and tick are reset, because a recycled holder may still show the
		// previous row's state.
		holder.mView.setContentDescription(objPath);
		holder.topLayout.setBackgroundResource(R.color.white);
		holder.bottomStroke.setVisibility(View.GONE);
		holder.cancel.setTag(objPath);
		holder.restore.setTag(cursor.getPosition());
		holder.fav.setVisibility(View.GONE);
		holder.imgbt.setVisibility(View.VISIBLE);
		holder.filesizeView.setVisibility(View.GONE);
		holder.lmdView.setVisibility(View.GONE);
		holder.progressbar.setVisibility(View.INVISIBLE);
		holder.fb_Tick.setVisibility(View.GONE);

		if (strFileType.equalsIgnoreCase("0")) {
			// The row named after the DEFAULT_PHONE_NAME string gets the highlighted background,
			// and its divider shows only when the list holds more than one item.
			if (strFileName.equals(myCon.getResources().getString(R.string.DEFAULT_PHONE_NAME))) {

				holder.imgbt.setImageResource(R.drawable.android_ft);
				if (strDeviceType != null) {
					if (strDeviceType.equals("folder")) {
						holder.imgbt.setImageResource(R.drawable.folder_ft);
					}
				}
				holder.topLayout.setBackgroundResource(R.drawable.myphonebackup_bg);
				if (getItemCount() > 1) {
					holder.bottomStroke.setVisibility(View.VISIBLE);
				}

			} else {
				String strDeviceIdentifier = "";
				// For device rows, the stored name is replaced by the display name from
				// DeviceList, and the identifier is kept for the Facebook status lookup; for other
				// rows the identifier stays empty.
				if (strIsDevice.equals("1")) {
					strDeviceIdentifier = Utility.getDeviceidentifier(strFileName, DeviceList.getDeviceList(myCon));
					strFileName = Utility.getPhoneName(strFileName, DeviceList.getDeviceList(myCon));
				}
				// The device type is compared case-insensitively; an empty value, "folder" and any
				// unknown type all end with the folder icon.
				if (strDeviceType.equalsIgnoreCase("android")) {
					holder.imgbt.setImageResource(R.drawable.android_ft);
				} else if (strDeviceType.equalsIgnoreCase("iphone")) {
					holder.imgbt.setImageResource(R.drawable.iphone_ft);
				} else if (strDeviceType.equalsIgnoreCase("ipad")) {
					holder.imgbt.setImageResource(R.drawable.ipad_ft);
				} else if (strDeviceType.equalsIgnoreCase("ipod touch")) {
					holder.imgbt.setImageResource(R.drawable.iphone_ft);
				} else if (strDeviceType.equalsIgnoreCase("WindowsPhone")) {
					holder.imgbt.setImageResource(R.drawable.windows_ft);
				} else if (strDeviceType.equalsIgnoreCase("INSTAGRAM")) {
					holder.imgbt.setImageResource(R.drawable.instagram_ft);
					SharedPreferences pref = myCon.getSharedPreferences("IDrivePrefFile", 0);
					// While the Instagram backup flag is set, the spinner shows and a new tracker
					// starts on the dual-thread executor, unless that tracker's
					// isInstagrambackupinProgress field reports a run already going.
					if (Utility.getInstagramBackupStatusPref(myCon)) {
						holder.progressbar.setVisibility(View.VISIBLE);
						TrackInstagramBackup trackInsta = new TrackInstagramBackup(myCon);
						boolean isInstagrambackupinProgress = trackInsta.isInstagrambackupinProgress;
						if (!isInstagrambackupinProgress) {
							if (Build.VERSION.SDK_INT >= 14) {
								trackInsta.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
							} else {
								try {
									trackInsta.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if (pref.getBoolean("completed", false)) {
						// A completed run shows the tick in place of the spinner; the incomplete
						// case and the no-status case both leave the spinner and the tick hidden.
						if (holder.fav.getVisibility() == View.VISIBLE) {
							holder.fav.setVisibility(View.INVISIBLE);
						}
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.VISIBLE);
					} else if (pref.getBoolean("incomplete", false)) {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					} else {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					}
				} else if (strDeviceType.equalsIgnoreCase("FACEBOOK") || strDeviceType.contains("FACEBOOK")) {
					holder.imgbt.setImageResource(R.drawable.facebook_icon);
					// Facebook status is looked up per device identifier; "started" shows the
					// spinner and creates a TrackFacebookBackup over every Facebook id currently
					// in the started state.
					String fb_status = Utility.getFacebookBackupStatusPref(myCon, strDeviceIdentifier);
					if (fb_status.equalsIgnoreCase("started")) {
						holder.progressbar.setVisibility(View.VISIBLE);
						ArrayList<String> startedFbId = Utility.getFb_idList_withstatus(myCon, "started");
						new TrackFacebookBackup(myCon, startedFbId);

					} else if (Utility.getFacebookBackupStatusPref(myCon, strDeviceIdentifier).equalsIgnoreCase("completed")) {
						if (holder.fav.getVisibility() == View.VISIBLE) {
							holder.fav.setVisibility(View.INVISIBLE);
						}
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.VISIBLE);
					} else if (Utility.getFacebookBackupStatusPref(myCon, strDeviceIdentifier).equalsIgnoreCase("incomplete")) {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					} else {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					}
				} else if (strDeviceType.equalsIgnoreCase("")) {
					holder.imgbt.setImageResource(R.drawable.folder_ft);
				} else if (strDeviceType.equalsIgnoreCase("folder")) {
					holder.imgbt.setImageResource(R.drawable.folder_ft);
				} else {
					holder.imgbt.setImageResource(R.drawable.folder_ft);
				}

				// Inside a phone's backup folder, fixed child names such as Contacts, Photos or
				// Music override the icon chosen above; "/" is appended to the folder before it is
				// matched against DeviceList, and the field is overwritten on every bind.
				isPhoneFolder = Utility.isPhoneFolder(strFolderName + "/", DeviceList.getDeviceList(myCon));
				if (isPhoneFolder) {
					if (strFileName.equals("Contacts")) {
						holder.imgbt.setImageResource(R.drawable.contacticon_ft);
					} else if (strFileName.equals("Photos")) {
						holder.imgbt.setImageResource(R.drawable.photosicon_ft);
					} else if (strFileName.equals("Videos")) {
						holder.imgbt.setImageResource(R.drawable.vedioicon_ft);
					} else if (strFileName.equals("Calendar")) {
						holder.imgbt.setImageResource(R.drawable.calendaricon_ft);
					} else if (strFileName.equals("Call Logs")) {
						holder.imgbt.setImageResource(R.drawable.calllogs_ft);
					} else if (strFileName.equals("SMS")) {
						holder.imgbt.setImageResource(R.drawable.sms_ft);
					} else if (strFileName.equals("Apps")) {
						holder.imgbt.setImageResource(R.drawable.app_ft);
					} else if (strFileName.equals("Other Files")) {
						holder.imgbt.setImageResource(R.drawable.sd_ft);
					} else if (strFileName.equals("Music")) {
						holder.imgbt.setImageResource(R.drawable.musicset_ft);
					}
				}
			}
		} else {
			// The extension is the text after the last dot, so "report.pdf" gives "pdf"; a name
			// with no dot gives the whole name, because lastIndexOf returns -1 and the substring
			// then starts at 0.
			String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
			holder.imgbt.setImageResource(Utility.getDrawableID(strExtension));
		}

		// Shows the display name, which for device rows is the DeviceList name chosen above.
		holder.filnameView.setText(strFileName);

		// Rows with filetype "0" never show the offline badge or the video overlay; the else block
		// handles every other row.
		if (strFileType.equals("0")) {
			holder.fav.setVisibility(View.GONE);
			if (holder.vdoBut.getVisibility() == View.VISIBLE) {
				holder.vdoBut.setVisibility(View.GONE);
			}
		} else {

			// The video overlay needs both a name that Utility treats as video and a filetype of
			// exactly "1".
			if (Utility.willThumbFormForVideo(strFileName) && strFileType.equals("1")) {
				holder.vdoBut.setVisibility(View.VISIBLE);
			} else {
				holder.vdoBut.setVisibility(View.GONE);
			}

			if (isFileInOffline.equalsIgnoreCase("0")) {
				holder.fav.setVisibility(View.GONE);
			}
			// Upload status "new": size, date and restore controls hide, the waiting text and the
			// upload cancel button show, and a local source path is previewed straight from disk.
			if (strUploadStatus.equalsIgnoreCase("new")) {
				holder.filesizeView.setVisibility(View.GONE);
				holder.lmdView.setVisibility(View.GONE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.waitingUpload.setVisibility(View.VISIBLE);
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.VISIBLE);
				if (!strSrcPath.equals("")) {
					String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
					Glide.with(myCon).load(Uri.fromFile(new File(strSrcPath))).placeholder(Utility.getDrawableID(strExtension)).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgbt);
				}
			} else if (strUploadStatus.equalsIgnoreCase("started")) {
				holder.filesizeView.setVisibility(View.GONE);
				holder.lmdView.setVisibility(View.GONE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.waitingUpload.setVisibility(View.GONE);
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.uploadcancel.setVisibility(View.VISIBLE);

				Integer progress = 0;
				// Progress comes from the fragment, keyed by the local source path; a null result
				// is drawn as 0.
				progress = fileFragment.getProgressForSyncUpload(strSrcPath);
				if (progress != null) {
					holder.uploadProgress.setProgress(progress);
				} else {
					holder.uploadProgress.setProgress(0);
				}

				if (!strSrcPath.equals("")) {
					String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
					Glide.with(myCon).load(Uri.fromFile(new File(strSrcPath))).placeholder(Utility.getDrawableID(strExtension)).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgbt);
				}
			} else {
				// For rows that are not uploading, a local source path gives a disk preview before
				// the size and date are shown.
				if (!strSrcPath.equals("")) {
					String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
					Glide.with(myCon).load(Uri.fromFile(new File(strSrcPath))).placeholder(Utility.getDrawableID(strExtension)).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgbt);
				}
				holder.waitingUpload.setVisibility(View.GONE);
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.GONE);

				holder.filesizeView.setVisibility(View.VISIBLE);
				holder.lmdView.setVisibility(View.VISIBLE);
				holder.filesizeView.setText(Utility.getFileSizeForSettings(strContentLength));

				// The restore state sets the date line: a finished restore, no status, "finished"
				// or "notinqueue" show the formatted date in the normal colour, while "new",
				// "fileinqueue" or "started" replace it with red downloading text.
				boolean isRestoreSuccessFile = Utility.isStatusFinishedForRestore(myCon, objectFullPath);

				if (isRestoreSuccessFile) {
					holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
					holder.lmdView.setText(strLastModifiedDate);
					holder.cancel.setVisibility(View.GONE);
				} else if (restoreQufverInfo == null) {
					holder.cancel.setVisibility(View.GONE);
					holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
					holder.lmdView.setText(strLastModifiedDate);
				} else if (restoreQufverInfo.equals("finished") || restoreQufverInfo.equals("notinqueue")) {
					holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
					holder.lmdView.setText(strLastModifiedDate);
					holder.cancel.setVisibility(View.GONE);
					holder.restore.setVisibility(View.VISIBLE);
				} else if (restoreQufverInfo.equals("new") || restoreQufverInfo.equalsIgnoreCase("fileinqueue")) {
					holder.cancel.setVisibility(View.VISIBLE);
					holder.restore.setVisibility(View.GONE);
					if (restoreQufverInfo.equals("started")) {
						holder.lmdView.setTextColor(Color.RED);
					} else {
						holder.lmdView.setTextColor(Color.RED);
						holder.lmdView.setText(R.string.MESG_FAV_DOWNLOADING);
					}
				} else if (restoreQufverInfo.equals("started")) {
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.VISIBLE);
					holder.lmdView.setTextColor(Color.RED);
					holder.lmdView.setText(R.string.MESG_FAV_DOWNLOADING);
				} else {
					// Any other status value shows the date together with the restore button.
					holder.restore.setVisibility(View.VISIBLE);
					holder.cancel.setVisibility(View.GONE);
					holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
					holder.lmdView.setText(strLastModifiedDate);
				}
			}
			// The offline badge reuses the fav view and is drawn unless the offline download
			// status equals "FAILED", compared case-insensitively.
			if (isFileInOffline.equalsIgnoreCase("1")) {
				String downloadStatus = ((SyncFileListActivity) myCon).getDownloadStatusForOffline(myCon, strFileName, strFolderName, "1");
				if (!downloadStatus.equalsIgnoreCase("FAILED")) {
					holder.fav.setVisibility(View.VISIBLE);
					holder.fav.setImageResource(R.drawable.offline_only);
				}
			}

			String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);

			// A "y" in hasthumbnail, in any case, requests a thumbnail; otherwise the row falls
			// back to the extension icon.
			if (strHasThumbnail.equalsIgnoreCase("y")) {
				String strLibBasePath = "";
				String strUserName = "";
				String strPassword = "";
				String strPrivateKey = "";
				String thumbNail_type = "T";
				String strServerAddress = "";

				strPrivateKey = settings.getString("encpassword", "");
				strSyncEnabled = settings.getString("syncEnabled", "");
				if (strPrivateKey == null) {
					strPrivateKey = "";
				}
				// The stored encpassword is decrypted only when it is non-empty; an empty key is
				// sent as an empty pvtkey parameter.
				if (strPrivateKey != null && !strPrivateKey.equalsIgnoreCase("")) {
					strPrivateKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), strPrivateKey);
				}
				// The version and the fixed thumbnail type "T" go into the query unencoded, while
				// the user name, password, object path and private key are URL-encoded as UTF-8.
				strVersion = Utility.getFileVersion(myCon, strFileName, strFolderName, true);

				strUserName = settings.getString("idrivesync_username", "");
				strPassword = settings.getString("idrivesync_password", "");
				strServerAddress = settings.getString("idrive_sync_server_address", "");

				if (strUserName == null)
					strUserName = "";
				if (strPassword == null)
					strPassword = "";
				if (strPrivateKey == null)
					strPrivateKey = "";

				// The query is built on the stored sync server address, with the fields uid, pwd,
				// p, thumbnail_type, version and pvtkey in that order.
				strLibBasePath = "https://" + strServerAddress + "/sc/evs/getThumbnail?";

				try {
					String offUid = URLEncoder.encode(strUserName, "UTF-8");
					String offDeviceName = URLEncoder.encode(objectFullPath, "UTF-8");
					String offData = "uid=" + offUid + "&pwd=";
					String offPwd = URLEncoder.encode(strPassword, "UTF-8");
					offData = offData + offPwd;
					offData = offData + "&p=" + offDeviceName;
					offPwd = URLEncoder.encode(strPrivateKey, "UTF-8");
					offData = offData + "&thumbnail_type=" + thumbNail_type + "&version=" + strVersion + "&pvtkey=" + offPwd;
					strLibBasePath = strLibBasePath + offData;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If UTF-8 encoding is reported as unsupported, the address becomes empty and
					// the remote load receives an empty string.
					strLibBasePath = "";
				}
				holder.imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A row with a local source path loads its thumbnail from disk; only rows without
				// one go to the server, and the content length is passed along with the address.
				if (!strSrcPath.equals("")) {
					Utility.loadImage(myCon, new DrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(strSrcPath)), strExtension);
				} else {
					Utility.loadImage(myCon, holder.imgbt, strLibBasePath, strContentLength);
				}
			} else {
				holder.imgbt.setImageResource(Utility.getDrawableID(strExtension));
			}
		}

		// The mode pass runs last on every row, folders included, so the upload, restore and
		// cancel visibility it sets overrides the choices made above.
		if (mode == Constants.NON_EDIT_MODE) {

			holder.checkbox.setVisibility(View.GONE);
			// Non-edit mode hides every checkbox; the two upload states repeat the layout above,
			// and otherwise the restore state chooses between the restore button and the cancel
			// button.
			if (strUploadStatus.equalsIgnoreCase("new")) {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.VISIBLE);
				holder.waitingUpload.setVisibility(View.VISIBLE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
			} else if (strUploadStatus.equalsIgnoreCase("started")) {
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.uploadcancel.setVisibility(View.VISIBLE);
				holder.waitingUpload.setVisibility(View.GONE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
			} else {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.GONE);
				holder.waitingUpload.setVisibility(View.GONE);
				// No status, "finished" or "notinqueue" show the restore button, except in
				// copy-or-move mode where it stays hidden; the date text is set again here.
				if (restoreQufverInfo == null || restoreQufverInfo.equals("finished") || restoreQufverInfo.equals("notinqueue")) {
					if (fromCopyOrMove.equalsIgnoreCase("copyOrMove")) {
						holder.restore.setVisibility(View.GONE);
					} else {
						holder.restore.setVisibility(View.VISIBLE);
					}
					holder.cancel.setVisibility(View.GONE);
					holder.lmdView.setText(strLastModifiedDate);
				} else if (restoreQufverInfo.equals("new") || restoreQufverInfo.equals("started") || restoreQufverInfo.equalsIgnoreCase("fileinqueue")) {
					//Draw restore cancel button
					holder.restore.setVisibility(View.GONE);
					// "new", "started" or "fileinqueue" swap the restore button for the cancel
					// button; a status outside both lists leaves these buttons as set above.
					holder.cancel.setVisibility(View.VISIBLE);
				}
			}
		} else {

			// In edit mode, rows waiting for or running an upload keep their checkbox hidden, but
			// its checked state is still synced with checkBoxMap.
			if (strUploadStatus.equalsIgnoreCase("new")) {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.VISIBLE);
				holder.waitingUpload.setVisibility(View.VISIBLE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.GONE);
				if (checkBoxMap.containsKey(objectFullPath)) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}

			} else if (strUploadStatus.equalsIgnoreCase("started")) {
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.uploadcancel.setVisibility(View.VISIBLE);
				holder.waitingUpload.setVisibility(View.GONE);
				holder.restore.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.GONE);
				if (checkBoxMap.containsKey(objectFullPath)) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}
			} else {
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.GONE);
				holder.waitingUpload.setVisibility(View.GONE);

				// Only rows with no restore in progress show a checkbox; a queued or running
				// restore shows the cancel button instead.
				if (restoreQufverInfo == null || restoreQufverInfo.equals("finished") || restoreQufverInfo.equals("notinqueue")) {
					//Draw checkbox
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.GONE);
					if (checkBoxMap.containsKey(objectFullPath)) {
						holder.checkbox.setChecked(true);
					} else {
						holder.checkbox.setChecked(false);
					}
				} else if (restoreQufverInfo.equals("new") || restoreQufverInfo.equals("started") || restoreQufverInfo.equalsIgnoreCase("fileinqueue")) {
					//Draw restore cancel button
					holder.checkbox.setVisibility(View.GONE);
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.VISIBLE);
					if (checkBoxMap.containsKey(objectFullPath)) {
						holder.checkbox.setChecked(true);
					} else {
						holder.checkbox.setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * Parses the devicelist preference into one Hashtable per device and stores the result in
	 * DeviceList; JSON that cannot be parsed, including the empty default, or JSON without a
	 * "devices" key leaves DeviceList unchanged.
	 */
	private void setDeviceList() {
		SharedPreferences pref = myCon.getSharedPreferences("IDrivePrefFile", 0);
		String strDeviceList = pref.getString("devicelist", "");

		try {
			JSONObject responseJSON = new JSONObject(strDeviceList);

			ArrayList<Hashtable<String, String>> listdevices = new ArrayList<Hashtable<String, String>>();

			if (responseJSON.has("devices")) {

				JSONObject devicelist = responseJSON.getJSONObject("devices");

				// Iterates the device objects by key name; a device missing Name, Type,
				// ReferencingFolder or Identifier throws inside the inner try and is skipped, and
				// the remaining devices are kept.
				JSONArray keyList = devicelist.names();
				for (int i = 0; i < keyList.length(); i++) {
					try {

					Hashtable<String, String> singleList = new Hashtable<String, String>();

					JSONObject deviceInfo = devicelist.getJSONObject(keyList.getString(i));


					String name = deviceInfo.getString("Name");
					String type = deviceInfo.getString("Type");
					String nickName = "";
					// Nickname is optional; a failure while reading it falls back to an empty
					// string and does not drop the device.
					try {
						if (deviceInfo.has("Nickname")) {
							nickName = deviceInfo.getString("Nickname");
						}
					} catch (Exception e) {
						e.printStackTrace();
						nickName = "";
					}
					String referencingFolder = deviceInfo.getString("ReferencingFolder");
					// Takes the text between the leading character and the last underscore, e.g.
					// "/Pixel_42" gives "Pixel". This name replaces "Name" whenever the two
					// differ. A folder with no underscore makes substring throw, and that
					// device is skipped.
					String fName = referencingFolder.substring(1, referencingFolder.lastIndexOf("_"));
					if (!name.equalsIgnoreCase(fName)) {
						name = fName;
					}
					String identifier = deviceInfo.getString("Identifier");
					String backupTime = "";
					String strFbStatus = "";


					if (type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("BackupTime")) {
						backupTime = deviceInfo.getString("BackupTime");
					}

					if (type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("FBStatus")) {
						strFbStatus = deviceInfo.getString("FBStatus");
					}

					// Name, Type, ReferencingFolder and Identifier are always written; Nickname
					// only when non-empty; BackupTime and FBStatus only for FACEBOOK devices, as
					// empty strings when absent.
					singleList.put("Name", name);
					singleList.put("Type", type);
					if (nickName != null && !nickName.equalsIgnoreCase("")) {
						singleList.put("Nickname", nickName);
					}
					singleList.put("ReferencingFolder", referencingFolder);
					singleList.put("Identifier", identifier);
					if (type.equalsIgnoreCase("FACEBOOK")) {
						singleList.put("BackupTime", backupTime);
						singleList.put("FBStatus", strFbStatus);
					}
					listdevices.add(singleList);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// The list is stored even when every device was skipped, which leaves DeviceList
				// empty.
				DeviceList.setDeviceList(listdevices);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A mode change affects rows bound after the call; this method does not itself redraw rows
	 * already on screen.
	 */
	public void setMode(int mode, String fromCopyOrMove1) {
		this.mode = mode;
		fromCopyOrMove = fromCopyOrMove1;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Removes the row's object from the activity's download list by building its full path and
	 * passing it with "1"; a missing cursor or a position with no row is ignored.
	 */
	private void stopdownload(int position) {

		if (getCursor() == null || !getCursor().moveToPosition(position)) { // No cursor or no row at position then return
			return;
		}
		int nameColumnIndex = getCursor().getColumnIndex("filename");

		String fileName = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("referencefolder");

		String referencingFolder = getCursor().getString(nameColumnIndex);

		String objectFullPath = "";
		if (referencingFolder.endsWith("/")) {
			objectFullPath = referencingFolder + fileName;
		} else {
			objectFullPath = referencingFolder + "/" + fileName;
		}

		if (myCon instanceof SyncFileListActivity) {
			((SyncFileListActivity) myCon).removeFileFromDownloadList(objectFullPath, "1");
		}

	}

	/**
	 * Hands the row's local source path, name and folder to the fragment to stop its upload; a
	 * missing cursor or row ends the call quietly.
	 */
	private void stopupload(int position) {
		if (getCursor() == null || !getCursor().moveToPosition(position)) { // No cursor or no row at position then return
			return;
		}
		int nameColumnIndex = getCursor().getColumnIndex("filename");

		String fileName = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("referencefolder");

		String referencingFolder = getCursor().getString(nameColumnIndex);

		int srcPathIndex = getCursor().getColumnIndex("filesrcpath");

		String filesrcpath = getCursor().getString(srcPathIndex);

		fileFragment.stopSyncUploading(filesrcpath, fileName, referencingFolder);

	}

	/**
	 * Starts a restore for the row only when the device is online and the context is the activity;
	 * when offline, a short toast shows the no-internet message instead.
	 */
	private void restorefile(int position) {

		if (getCursor() != null) {
			if (!getCursor().moveToPosition(position)) {
				return;
			}
			int nameColumnIndex = getCursor().getColumnIndex("filename");

			final String fileName = getCursor().getString(nameColumnIndex);

			nameColumnIndex = getCursor().getColumnIndex("devicetype");

			final String strDeviceType = getCursor().getString(nameColumnIndex);

			if (Utility.isOnline(myCon)) {
				if (myCon instanceof SyncFileListActivity) {
					if (getCursor() != null) {
						if (position < getCursor().getCount()) {
							((SyncFileListActivity) myCon).callRestoreFiles(position, fileName, strDeviceType);
						}
					}
				}
			} else {
				Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT).show();
			}
		}


	}

	/**
	 * Reads the type, name, date, thumbnail flag, version and upload status of the tapped row and
	 * passes them with its checkbox to the fragment; a position at or past the row count does
	 * nothing.
	 */
	private void onItemClickListener(int position, CheckBox checkbox) {
		if (getCursor() != null) {
			if (position < getCursor().getCount()) {
				getCursor().moveToPosition(position);
				int nameColumnIndex = getCursor().getColumnIndex("filetype");

				String fileType = getCursor().getString(nameColumnIndex);

				nameColumnIndex = getCursor().getColumnIndex("filename");

				String fileName = getCursor().getString(nameColumnIndex);

				nameColumnIndex = getCursor().getColumnIndex("lastmodifieddate");

				String LastModDate = getCursor().getString(nameColumnIndex);

				nameColumnIndex = getCursor().getColumnIndex("hasthumbnail");

				String hasThumbNail = getCursor().getString(nameColumnIndex);

				nameColumnIndex = getCursor().getColumnIndex("version");

				String versionId = getCursor().getString(nameColumnIndex);

				nameColumnIndex = getCursor().getColumnIndex("uploadstatus");

				String uploadstatus = getCursor().getString(nameColumnIndex);

				if (fileFragment != null) {
					fileFragment.onListitemClicking(fileName, fileType, LastModDate, hasThumbNail, versionId, checkbox, uploadstatus);
				}
			}
		}
	}


	/**
	 * Sends the same row data as a tap to the fragment's long-press handler; a missing cursor, or
	 * a position that moveToPosition rejects, ends the call early.
	 */
	private void onItemLongClickListener(int position, CheckBox checkbox) {

		if (getCursor() == null || !getCursor().moveToPosition(position)) { // No cursor or no row at position then return
			return;
		}
		int nameColumnIndex = getCursor().getColumnIndex("filetype");

		String fileType = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("filename");

		String fileName = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("lastmodifieddate");

		String LastModDate = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("hasthumbnail");

		String hasThumbNail = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("version");

		String versionId = getCursor().getString(nameColumnIndex);

		nameColumnIndex = getCursor().getColumnIndex("uploadstatus");

		String uploadstatus = getCursor().getString(nameColumnIndex);

		if (fileFragment != null) {
			fileFragment.onListitemLongClicking(fileName, fileType, LastModDate, hasThumbNail, versionId, checkbox, uploadstatus);
		}

	}

	/**
	 * Edit-mode selection set that also counts how many selected entries are device folders, so
	 * doesContainDeviceFolder answers without scanning the map.
	 */
	public class EditModeHashmap {
		/**
		 * Maps each selected full object path to that item's attribute map.
		 */
		public HashMap<String, HashMap<String, String>> checkBoxMap1;
		/**
		 * Kept in step with the map only through the isDeviceFolder flags that callers pass to put
		 * and remove.
		 */
		int deviceFolderCount = 0;

		public EditModeHashmap() {
			checkBoxMap1 = new HashMap<String, HashMap<String, String>>();
		}

		public boolean containsKey(String key) {
			return checkBoxMap1.containsKey(key);
		}

		public HashMap<String, String> get(String key) {
			return checkBoxMap1.get(key);
		}

		public Set<String> keySet() {
			return checkBoxMap1.keySet();
		}

		public int size() {
			return checkBoxMap1.size();
		}

		/**
		 * Resets the counter together with the map.
		 */
		public void clear() {
			checkBoxMap1.clear();
			deviceFolderCount = 0;
		}

		/**
		 * The counter moves per call, not per distinct key: put(a, true) twice and then remove(a,
		 * true) leaves an empty map with a count of 1.
		 */
		public void put(String key, HashMap<String, String> value, boolean isDeviceFolder) {
			checkBoxMap1.put(key, value);
			if (isDeviceFolder) {
				deviceFolderCount = deviceFolderCount + 1;
			}
		}

		/**
		 * Subtracts whenever the flag is true, even if the key was not present.
		 */
		public void remove(String key, boolean isDeviceFolder) {
			checkBoxMap1.remove(key);
			if (isDeviceFolder) {
				deviceFolderCount = deviceFolderCount - 1;
			}
		}

		/**
		 * True only while the counter is above zero.
		 */
		public boolean doesContainDeviceFolder() {
			boolean isContainsDeviceFolder = false;
			if (deviceFolderCount > 0) {
				isContainsDeviceFolder = true;
			}
			return isContainsDeviceFolder;
		}
	}
}
