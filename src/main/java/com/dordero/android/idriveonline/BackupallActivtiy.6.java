package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dordero.android.idriveonline.upload.AutoCameraService;
import com.dordero.android.idriveonline.upload.UploadBinder;
import com.dordero.android.idriveonline.upload.UploadService;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import java.io.File;
import java.util.ArrayList;

/**
 * Backup-all screen. It shows the dialogs for this flow and clears pending uploads per media
 * category, reaching the running UploadService through a binding.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {

	ProgressDialog progressDialog;
	SharedPreferences.Editor autoCameraUploadsettings_edit;
	File path = new File("" + Environment.getExternalStorageDirectory());
	String plan;
	/**
	 * Stays null until onServiceConnected runs. Every use below checks for null, so the remove
	 * methods still clear stored state before the binding is ready.
	 */
	UploadService myUploadServiceHandle = null;
	/**
	 * Guards unbindService, which throws IllegalArgumentException for a connection that is not
	 * bound. With this flag, doUnbindService can be called twice or before binding.
	 */
	private boolean mIsBound = false;
	/**
	 * Holds whichever of dialogs 1 to 4 was created last. Each case overwrites it.
	 */
	private AlertDialog myStatusDialog;

	BackupAllAdapter oBackupAllAdapter;

	void doBindService() {
		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myUploadServiceHandle = (UploadService) ((UploadBinder) service).getService();

		}
	};

	protected Dialog onCreateDialog(int id) {
		switch (id) {

			// progress dialog
			case 0:
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_msg_progress));
				return progressDialog;

			// upgrade prompt
			case 1:

				OnClickListener autounsettingsok = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String accountType = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", "");
						// Types "F" and "FB" go to the dashboard and close this screen. Every
						// other type is sent to the upgrade URL.
						if (!accountType.equalsIgnoreCase("F") && !accountType.equalsIgnoreCase("FB")) {
							getUpgradeURL();
						} else {
							Intent homeIntent = new Intent(getApplicationContext(), DashboardActivity.class);
							startActivity(homeIntent);
							finish();
						}
					}
				};

				OnClickListener autounsettingsCancelListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// removeDialog drops the cached instance, so the next showDialog(1)
						// rebuilds it through onCreateDialog. A plain dismiss would reuse the old
						// one.
						removeDialog(1);

					}
				};

				LayoutInflater autounsettingsinflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View autounsettingslayout = autounsettingsinflater.inflate(R.layout.customised_alert, (ViewGroup) findViewById(R.id.alertbox_cecustomvr));

				TextView autoSettingsTextView = (TextView) autounsettingslayout.findViewById(R.id.alertmsg);
				autoSettingsTextView.setText(R.string.uninstalled_backupall_msg);
				AlertDialog.Builder autounsettingsBuilder = new AlertDialog.Builder(this);
				autounsettingsBuilder.setView(autounsettingslayout);
				// Accounts of type "S" get no upgrade button, only Cancel.
				if (!getApplicationContext().getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", "").equalsIgnoreCase("S"))
					autounsettingsBuilder.setPositiveButton(R.string.buall_upgrade, autounsettingsok);
				autounsettingsBuilder.setNegativeButton(R.string.buall_cancel, autounsettingsCancelListener);

				myStatusDialog = autounsettingsBuilder.create();
				myStatusDialog.setCancelable(true);
				myStatusDialog.setCanceledOnTouchOutside(false);

				return myStatusDialog;

			// schedule backup cancel warning
			case 2:

				OnClickListener cancelSBackupwarnok = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						CancelSchedulebackup();
					}
				};

				OnClickListener cancelSBackupwarnCancelListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Only dismisses, so the cached dialog 2 is reused on the next
						// showDialog(2).
						dialog.dismiss();
					}
				};

				LayoutInflater Sbackupinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View Sbackuplayout = Sbackupinflater.inflate(R.layout.customised_alert, (ViewGroup) findViewById(R.id.alertbox_cecustomvr));

				TextView cancelSBackupwarntext = (TextView) Sbackuplayout.findViewById(R.id.alertmsg);
				cancelSBackupwarntext.setText(R.string.buall_use_warn_msg);
				AlertDialog.Builder SBackupwarnBuilder = new AlertDialog.Builder(this);
				SBackupwarnBuilder.setView(Sbackuplayout);
				SBackupwarnBuilder.setPositiveButton(R.string.alert_ok, cancelSBackupwarnok);
				SBackupwarnBuilder.setNegativeButton(R.string.alert_cancel, cancelSBackupwarnCancelListener);

				myStatusDialog = SBackupwarnBuilder.create();
				myStatusDialog.setCancelable(true);
				myStatusDialog.setCanceledOnTouchOutside(false);

				return myStatusDialog;

			// auto camera cancel warning
			case 3:

				OnClickListener cancelautocamerwarnok = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						CancelAutoCamera();
					}
				};

				OnClickListener cancelautocamerwarnCancelListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(2);

					}
				};

				LayoutInflater autocamerwarninflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View autocamerwarnlayout = autocamerwarninflater.inflate(R.layout.customised_alert, (ViewGroup) findViewById(R.id.alertbox_cecustomvr));

				TextView autocamerTextView = (TextView) autocamerwarnlayout.findViewById(R.id.alertmsg);
				autocamerTextView.setText(R.string.autocamera_use_warn_msg);
				AlertDialog.Builder autocamerwarnBuilder = new AlertDialog.Builder(this);
				autocamerwarnBuilder.setView(autocamerwarnlayout);
				autocamerwarnBuilder.setPositiveButton(R.string.alert_ok, cancelautocamerwarnok);
				autocamerwarnBuilder.setNegativeButton(R.string.alert_cancel, cancelautocamerwarnCancelListener);

				myStatusDialog = autocamerwarnBuilder.create();
				myStatusDialog.setCancelable(true);
				myStatusDialog.setCanceledOnTouchOutside(false);

				return myStatusDialog;

			// auto camera video upload choice
			case 4:

				// edit writes to the per-user preference file. editor writes to the shared
				// IDrivePrefFile, which other parts of the flow read for startautoupload.
				final SharedPreferences oPreferences_new = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);

				final Editor edit = oPreferences_new.edit();

				final SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
				final Editor editor = settings.edit();

				// Both buttons turn auto camera upload on, set startautoupload, remove "4" from
				// the checked items and start AutoCameraService with startfetchdata. This button
				// also writes UploadVideo "enable" and always removes "5".
				OnClickListener occupyAutoviedeook = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// autoCameraUploadsettings_edit must be assigned before either button of
						// this dialog is pressed. Both listeners write through it first.
						autoCameraUploadsettings_edit.putString("UploadVideo", "enable");
						autoCameraUploadsettings_edit.commit();

						edit.putBoolean("Autocameraupload", true);
						edit.commit();
						UtilityBackupAll.setAutoCameraStatus(true);
						UtilityBackupAll.setAutoCameraVideosStatus(true);
						editor.putBoolean("startautoupload", true);
						editor.commit();

						if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {

							oBackupAllAdapter.oCheckeditems.remove("4");

						}
						if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {

							oBackupAllAdapter.oCheckeditems.remove("5");

						}

						Intent intentUpload = new Intent(getApplicationContext(), AutoCameraService.class);
						intentUpload.putExtra("startfetchdata", true);
						getApplicationContext().startService(intentUpload);

						oBackupAllAdapter.notifyDataSetChanged();
					}
				};

				// This button writes UploadVideo "disable". It removes "5" only when plan is
				// "enable", and a null plan leaves "5" checked.
				OnClickListener occupyAutoviedeocancelListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						autoCameraUploadsettings_edit.putString("UploadVideo", "disable");
						autoCameraUploadsettings_edit.commit();
						removeDialog(4);

						edit.putBoolean("Autocameraupload", true);
						edit.commit();
						UtilityBackupAll.setAutoCameraStatus(true);
						UtilityBackupAll.setAutoCameraVideosStatus(false);
						editor.putBoolean("startautoupload", true);
						editor.commit();

						if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {

							oBackupAllAdapter.oCheckeditems.remove("4");

						}
						if (plan != null && plan.equalsIgnoreCase("enable")) {
							if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {

								oBackupAllAdapter.oCheckeditems.remove("5");

							}
						}

						Intent intentUpload = new Intent(getApplicationContext(), AutoCameraService.class);
						intentUpload.putExtra("startfetchdata", true);
						getApplicationContext().startService(intentUpload);

						oBackupAllAdapter.notifyDataSetChanged();
					}
				};

				LayoutInflater autocamervideoinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View autocamervideolayout = autocamervideoinflater.inflate(R.layout.customised_alert, (ViewGroup) findViewById(R.id.alertbox_cecustomvr));

				TextView autocamervideoTextView = (TextView) autocamervideolayout.findViewById(R.id.alertmsg);
				autocamervideoTextView.setText(R.string.video_autoupload_msg);
				AlertDialog.Builder autocamervideoBuilder = new AlertDialog.Builder(this);
				autocamervideoBuilder.setView(autocamervideolayout);
				autocamervideoBuilder.setPositiveButton(R.string.buall_no, occupyAutoviedeook);
				autocamervideoBuilder.setNegativeButton(R.string.buall_yes, occupyAutoviedeocancelListener);

				myStatusDialog = autocamervideoBuilder.create();
				// Not cancelable, so the dialog can only close through a button, and every close
				// writes the UploadVideo setting.
				myStatusDialog.setCancelable(false);
				myStatusDialog.setCanceledOnTouchOutside(false);

				return myStatusDialog;

		}
		return super.onCreateDialog(id);

	}

	/**
	 * Clears auto uploads with status "0". It does nothing when none are pending, and the null or
	 * empty check must stay before get(0) below.
	 */
	public void removeAllAutoUpload() {
		ArrayList<String> allpendingFilesPath = Utility.getAllAutoUploadFilesForUpload_status(getApplicationContext(), "0");
		if (allpendingFilesPath != null && allpendingFilesPath.size() > 0) {
			Utility.removeAllAutoUploadswithStatus(getApplicationContext(), "0", "0");
			Utility.removeAllAutoUploadswithStatus(getApplicationContext(), "0", "1");
			// This branch runs only when the service is uploading one of the pending files. Then
			// the queued tasks are removed one path at a time while a count remains, and all
			// running tasks are removed when the count is zero.
			if (myUploadServiceHandle != null && allpendingFilesPath.contains(myUploadServiceHandle.getUploadingFile())) {
				if (Utility.getAllFileCount(getApplicationContext(), "0", "0") > 0) {

					for (String path : allpendingFilesPath) {
						if (myUploadServiceHandle != null) {
							myUploadServiceHandle.removeTaskWithPath(path);
						}

					}
				} else {

					if (myUploadServiceHandle != null) {
						myUploadServiceHandle.removeTaskWithAllRunningPath("");
					}
				}
			} else {

				// Only the first pending path decides whether the image or the video backup state
				// is reset. Any other type counts as video.
				String selectedImageMime = Utility.getMimeTypeFromExtension(allpendingFilesPath.get(0));

				SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
				Editor edit = settings.edit();

				String currentBackupType = settings.getString("currentbackup", "");

				if (selectedImageMime.indexOf("image") != -1) {
					// currentbackup is cleared only when no image uploads remain, photos are the
					// current backup, the photo progress flag is set and photos are still in the
					// preference set. All four must hold.
					if (Utility.getAllFileCount_mime(getApplicationContext(), "0", "0", "0") == 0 && currentBackupType.equalsIgnoreCase(getResources().getString(R.string.backup_string)) && UtilityBackupAll.getprogressbarPhoto() && UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
							getResources().getString(R.string.backup_string))) {
						edit.putString("currentbackup", "");
						edit.commit();
						UtilityBackupAll.removefromPrefSet(getApplicationContext(), getResources().getString(R.string.backup_string));
						UtilityBackupAll.setprogressbarPhoto(false);

					}

				} else {
					if (Utility.getAllFileCount_mime(getApplicationContext(), "0", "0", "1") == 0 && currentBackupType.equalsIgnoreCase(getResources().getString(R.string.backup_string_video)) && UtilityBackupAll.getprogressbarVideo() && UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
							getResources().getString(R.string.backup_string_video))) {
						edit.putString("currentbackup", "");
						edit.commit();
						UtilityBackupAll.removefromPrefSet(getApplicationContext(), getResources().getString(R.string.backup_string_video));
						UtilityBackupAll.setprogressbarVideo(false);

					}

				}
			}

		}

	}

	public void removeAllPhotos() {

		// Every removeAll method cancels the same notification id, so a change to that id must be
		// made in all of them.
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(3456789);

		if (Utility.getAllImageFilesForUpload_count(getApplicationContext()) > 0) {
			// The loader is cleared only when image uploads exist. The cancel flag is reset either
			// way.
			UtilityBackupAll.delete_loader("0", "0");

			if (myUploadServiceHandle != null) {
				myUploadServiceHandle.removeTaskWithAllRunningPath("");
			}

			UtilityBackupAll.setProgress_cancel(false);
		}
		UtilityBackupAll.setProgress_cancel(false);

	}

	public void removeAllVideos() {

		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(3456789);
		if (Utility.getAllVideoFilesForUpload_count(getApplicationContext()) > 0) {

			// The video cancel flag is reset only when no video uploads exist.
			UtilityBackupAll.delete_loader("1", "0");

			if (myUploadServiceHandle != null) {
				myUploadServiceHandle.removeTaskWithAllRunningPath("");
			}
		} else {

			UtilityBackupAll.setProgress_video_cancel(false);

		}
	}

	public void removeAllApkFiles() {

		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(3456789);
		if (Utility.getAllApkFilesForUpload_count(getApplicationContext()) > 0) {

			UtilityBackupAll.delete_loader("2", "0");

			if (myUploadServiceHandle != null) {
				myUploadServiceHandle.removeTaskWithAllRunningPath("");
			}

		} else {

			UtilityBackupAll.setProgress__other_cancel(false);
		}

	}

	public void removeAllMusicFiles() {

		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(3456789);
		if (Utility.getAllMusicFilesForUpload_count(getApplicationContext()) > 0) {
			UtilityBackupAll.delete_loader("4", "0");
			if (myUploadServiceHandle != null) {
				myUploadServiceHandle.removeTaskWithAllRunningPath("");
			}

		} else {
			UtilityBackupAll.setProgress__other_cancel(false);
		}
	}

	public void removeAllOtherfilesFiles() {

		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(3456789);
		// Unlike the other categories, the loader is cleared before the count is taken, so the
		// count below is read after the deletion.
		UtilityBackupAll.delete_loader("3", "0");
		if (Utility.getAllOtherFilesForUpload_count(getApplicationContext()) > 0) {

			if (myUploadServiceHandle != null) {
				myUploadServiceHandle.removeTaskWithAllRunningPath("");
			}

		} else {

			SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);

			String currentBackupType = settings.getString("currentbackup", "");

			// move on to the next backup type when other files were the current one
			if (currentBackupType.equalsIgnoreCase((getResources().getString(R.string.backup_string_other)))) {

				UtilityBackupAll.Backupnext(getApplicationContext(), Utility.getbackupNext(getApplicationContext(), 8));
			}

			UtilityBackupAll.setProgress__other_cancel(false);

		}

	}

}
