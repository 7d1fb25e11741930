package com.dordero.android.idriveonline.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MenuItem2;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.SyncConfigurationTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.adapters.NavMenuAdapter;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.GetTokenTask;

/**
 * The signed-in home screen: the "not backed up" count of each media category, the upload
 * progress, and the navigation drawer whose rows open the app's screens.
 */
public class DashboardActivityNew extends IDriveActivity implements GetTokenTask.ResultListener {

	/** Categories whose upload is running; the upload handlers remove a category when it ends. */
	public static Set<Integer> set_uploadCategories = Collections.synchronizedSet(new HashSet<Integer>());
	// The same set under the names the newer files use.
	public static Set<Integer> processingCategories = set_uploadCategories;
	public static Set<Integer> activeCategories = set_uploadCategories;
	public static Set<Integer> cancelledCategories = set_uploadCategories;
	/** Upload type ids of the photos and videos session; the backup screen clears it. */
	public static Set<Integer> uploadTypeIds = Collections.synchronizedSet(new HashSet<Integer>());
	public static boolean photosVideosBackupStarted = false;

	/** Read by dialog 15 after shouldPromptUserForUpgrade has set them. */
	public Date current_date = new Date();
	public long lPurchaseDateVal;
	// The same values under the names OtpDialogFragment reads.
	public Date currentDate = current_date;
	public Long expiryMillis;

	static final String ACTION_UPDATE_UPLOAD_PROGRESS = "com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress";
	static final String ACTION_UPDATE_COUNT = "com.dordero.android.idriveonline.DashboardActivity.updatecount";

	private DrawerLayout drawerLayout;
	private ListView navList;
	private final List<MenuItem2> navItems = new ArrayList<MenuItem2>();
	/** Class name of the screen each navigation row opens; null for the logout row. */
	private final List<String> navTargets = new ArrayList<String>();
	private TextView photosCount, videosCount, musicCount, otherFilesCount, uploadProgress;
	private GetTokenTask upgradeTask;

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// an upload's progress carries its category; the count update that follows a category's
			// end carries none
			showUploadProgress(intent.getIntExtra("uploadCategory", -1));
			refreshCounts();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// IDriveActivity.onBackPressed looks for this name.
		super.onCreate(savedInstanceState, "com.dordero.android.idriveonline.activities.DashBoardActivityNew");
		setContentView(R.layout.activity_dashboard);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar.setNavigationIcon(R.drawable.homewhite);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});

		photosCount = (TextView) findViewById(R.id.dashboard_photos_count);
		videosCount = (TextView) findViewById(R.id.dashboard_videos_count);
		musicCount = (TextView) findViewById(R.id.dashboard_music_count);
		otherFilesCount = (TextView) findViewById(R.id.dashboard_otherfiles_count);
		uploadProgress = (TextView) findViewById(R.id.dashboard_upload_progress);
		findViewById(R.id.dashboard_backup_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScreen("com.dordero.android.idriveonline.activities.BackupallActivtiy_New");
			}
		});

		buildNavigation();

		IntentFilter filter = new IntentFilter(ACTION_UPDATE_UPLOAD_PROGRESS);
		filter.addAction(ACTION_UPDATE_COUNT);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

		// After the first sign-in the device list decides which bucket this install uses.
		if (getIntent().getBooleanExtra("fromLogin", false)) {
			DashboardActivityNewPermissionsDispatcher.getDeviceIDForDuplicateCheckWithCheck(this);
		}
		DashboardActivityNewPermissionsDispatcher.callGetFileCountTaskWithCheck(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshCounts();
		showUploadProgress(-1);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		DashboardActivityNewPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Rows of the drawer, each with the screen it opens. Settings is last, after the
	 * upgrade row that free and mobile plans see.
	 */
	private void buildNavigation() {
		addRow(R.string.my_files, R.drawable.folder, "com.dordero.android.idriveonline.FileListActivity");
		addRow(R.string.sync, R.drawable.idr_sync, "com.dordero.android.idriveonline.activities.SyncFileListActivity");
		addRow(R.string.backup_all_screen_toolbar_txt, R.drawable.menu_backupengine, "com.dordero.android.idriveonline.activities.BackupallActivtiy_New");
		addRow(R.string.nav_timeline, R.drawable.gallery, "com.dordero.android.idriveonline.activities.TimeLineViewActivity_new");
		addRow(R.string.people_txt, R.drawable.circle_face_placeholder, "com.dordero.android.people.activities.FaceActivity");
		// the shares: a private-key account has only those shared with it (the share list adapters' hosts)
		addRow(R.string.share, R.drawable.shareicon_sharedwithme, "private".equalsIgnoreCase(AppPrefs.getPreferences().getString("configtype", ""))
				? "com.dordero.android.idriveonline.sharelist.ShareHistoryListActivity" : "com.dordero.android.idriveonline.SharedWithMeTabNew");
		addRow(R.string.nav_offline, R.drawable.offline_menu_icon, "com.dordero.android.idriveonline.offline.OfflineActivity");
		addRow(R.string.downloads_text, R.drawable.bluedownload, "com.dordero.android.idriveonline.activities.DownloadsListActivity");
		addRow(R.string.local_backup, R.drawable.wifi_enable_white, "app.localbackup.LocalBackupHomeActivity");
		addRow(R.string.logout, R.drawable.action_icon, null);
		addRow(R.string.settings, R.drawable.action_icon, "com.dordero.android.idriveonline.settings.SettingsActivity");

		SharedPreferences prefs = AppPrefs.getPreferences();
		String planCode = prefs.getString("accounttype", "");
		navList = (ListView) findViewById(R.id.nav_list);
		navList.setAdapter(new NavMenuAdapter(this, navItems, planCode, shouldPromptUserForUpgrade()));
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				String target = navTargets.get(position);
				if (target == null) {
					showDialogFromActivity(16);
				} else if (target.endsWith(".SyncFileListActivity")
						&& !"YES".equalsIgnoreCase(AppPrefs.getPreferences().getString("syncEnabled", ""))) {
					// Sync is off for this account: dialog 8 offers to enable it
					showDialogFromActivity(8);
				} else {
					openScreen(target);
				}
			}
		});
	}

	private void addRow(int titleRes, int iconRes, String target) {
		navItems.add(new MenuItem2(getString(titleRes), iconRes));
		navTargets.add(target);
	}

	/** Opens a screen by class name; the dashboard stays below it. */
	void openScreen(String className) {
		Intent intent = new Intent();
		intent.setClassName(this, className);
		if (className.endsWith(".FileListActivity")) {
			// the account's root, as the file list's other openers give it
			intent.putExtra("drivename", "").putExtra("drivepath", "/");
		}
		startActivity(intent);
	}

	void showDialogFromActivity(int id) {
		DialogFragment dialog;
		if (id == 9) {
			dialog = new MyDialogFragment(this, id, AppPrefs.getPreferences().getString("accounttype", ""));
		} else {
			dialog = new MyDialogFragment(id);
		}
		dialog.show(getSupportFragmentManager(), "dialog" + id);
	}

	/**
	 * Shows the saved "not backed up" counts of the signed-in user's preferences; the count tasks
	 * refresh them and broadcast.
	 */
	void refreshCounts() {
		SharedPreferences prefs = getSharedPreferences(AppUtils.getPrefsName(this), MODE_PRIVATE);
		photosCount.setText(countText(R.string.photos, prefs.getString("photoscountnotprotected", null)));
		videosCount.setText(countText(R.string.videos, prefs.getString("videoscountnotprotected", null)));
		musicCount.setText(countText(R.string.music, prefs.getString("musiccountnotprotected", null)));
		otherFilesCount.setText(countText(R.string.backup_other_files, prefs.getString("otherfilescountnotprotected", null)));
	}

	private String countText(int categoryRes, String count) {
		if (count == null || count.length() == 0) {
			return getString(R.string.dashboard_count_pending, getString(categoryRes));
		}
		return getString(R.string.dashboard_not_backed_up, getString(categoryRes), count);
	}

	/** Clears the progress line once no category is flagged as the current upload any more. */
	private void showUploadProgress(int category) {
		if (set_uploadCategories.isEmpty() && category < 0 && Utility.getCurrentlyUploadingCategory(this) < 0) {
			uploadProgress.setText("");
		} else {
			uploadProgress.setText(R.string.backup_progress);
		}
	}

	// Dispatcher targets (DashboardActivityNewPermissionsDispatcher).

	/** Counts what each backup folder on the server holds against the device (storage permission). */
	void callGetFileCountTask() {
		BackupUtility.fetchServerTree(getApplicationContext());
		DashboardActivityNewPermissionsDispatcher.getCursorForPhotosAndVideosWithCheck(this);
	}

	/** Counts the photos and videos on the device that the server lacks (storage permission). */
	void getCursorForPhotosAndVideos() {
		BackupUtility.fetchServerFileList(getApplicationContext());
	}

	/** Creates the dedup bucket of this device (phone state permission). */
	void callCreateBucket() {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				new CreateBucketDedupClass().createBucketDedup(context, false);
			}
		}).start();
	}

	/** Stores the device id and fetches the device list, or creates the bucket (phone state permission). */
	void getDeviceIDForDuplicateCheck() {
		UtilityWorkManager.getDeviceIDForDuplicateCheck(getApplicationContext());
	}

	// Dialog callbacks (MyDialogFragment and OtpDialogFragment, dialogs 8, 9, 15, 16 and 34).

	/** Dialog 8: turns sync on for this account. */
	public void syncAccountConfiguration() {
		new SyncConfigurationTask(getApplicationContext()).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
	}

	public void startSyncConfigure() {
		syncAccountConfiguration();
	}

	/** Dialog 9: fetches an upgrade token; onTokenReceived opens the upgrade page. */
	public void upgradeAccount() {
		upgradeTask = new GetTokenTask(getApplicationContext(), this);
		upgradeTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, "upgrade");
	}

	public void fetchQuotaInfo() {
		upgradeAccount();
	}

	@Override
	public void onTokenReceived(String result) {
		if (result == null || result.startsWith("ERROR:")) {
			return;
		}
		Intent authIntent = new Intent(Intent.ACTION_VIEW);
		authIntent.setData(Uri.parse("https://www.backupservice.example/backupservice/desktop/Auto?token=" + result));
		startActivity(authIntent);
	}

	/**
	 * Dialog 15: true from 7 days before the stored end date of a YMOB or YMOBUN account on,
	 * also after it has passed. Sets current_date and lPurchaseDateVal for the dialog.
	 */
	public boolean shouldPromptUserForUpgrade() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("en"));
		boolean iResult = false;
		SharedPreferences sharedpreferences = getSharedPreferences("IDrivePrefFile", 0);
		String sEndDate = sharedpreferences.getString("enddate", "");
		String sAccType = sharedpreferences.getString("accounttype", "");
		if (sAccType.equalsIgnoreCase("YMOB") || sAccType.equalsIgnoreCase("YMOBUN")) {
			if (!sEndDate.equals("")) {
				try {
					current_date = new Date();
					currentDate = current_date;
					lPurchaseDateVal = sdf.parse(sEndDate).getTime();
					expiryMillis = lPurchaseDateVal;
					long lLastSevendayVal = lPurchaseDateVal - (7 * 24 * 60 * 60 * 1000);
					if (current_date.getTime() >= lLastSevendayVal) {
						iResult = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return iResult;
	}

	public boolean isTrialActive() {
		return shouldPromptUserForUpgrade();
	}

	/** Dialog 16: signs out, wipes the account's data and goes back to the launcher. */
	public void logOutFromApp() {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				Utility.deleteAlldata(context);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	public void logOut() {
		logOutFromApp();
	}

	/** Dialog 34: opens the upgrade offer. */
	public void showUpgradeDialogNew() {
		showDialogFromActivity(9);
	}

	public void showPromoDialog() {
		showUpgradeDialogNew();
	}
}
