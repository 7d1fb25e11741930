package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import app.adapters.BackupAllAdapter;
import app.util.AccountSession;
import app.util.AppLogger;
import util.AppUtils;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import account.CredentialCheckTask;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import listener.CategoryClickListener2;
import listener.CategoryListener;
import listener.OnDataChangeListener;
import listener.OnProgressListener;
import permission.PermissionChecker;
import permission2.PermissionType;

// Screen that backs up all categories at once: per-category status text,
// action buttons and the pending upload queue.
@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity implements
		OnDataChangeListener, CategoryClickListener2, GetTokenTask.ResultListener,
		OnProgressListener, DialogInterface.OnCancelListener, CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	static String logTag = "BackupallActivtiy_New ";
	public BackupAllAdapter adapter;
	public final int categoryId;
	Button backupButton;
	Button selectAllButton;
	LinearLayout bottomBar;
	public String currentSelection;
	private final int codeThirteen;
	private final int codeFourteen;
	private final int codeFifteen;
	private final int codeSixteen;
	private AccountSession dataStore;
	private boolean isUploading;
	private boolean isBannerShown;
	private boolean isQuotaLoaded;
	private boolean isPermissionAsked;
	private SharedPreferences dedupPrefs;
	private BroadcastReceiver captureCountReceiver;

	private void refreshAllCategoryStatus() {

		try {
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences(
							AppUtils.getPrefsName(getApplicationContext()),
							Context.MODE_PRIVATE);

			int totalPhotosCount = 0;

			// If none of the four categories is accessible, all four status slots are blanked in
			// the else branch.
			if (PermissionChecker.INSTANCE.checkCategory(this, PermissionType.PHOTOS) ||
					PermissionChecker.INSTANCE.checkCategory(this, PermissionType.VIDEOS) ||
					PermissionChecker.INSTANCE.checkCategory(this, PermissionType.MUSIC) ||
					PermissionChecker.INSTANCE.checkCategory(this, PermissionType.MANAGE_STORAGE)) {
				// Access to at least one category is granted

				if(PermissionChecker.INSTANCE.checkCategory(this, PermissionType.PHOTOS)) {

					// Tracked or selected categories are skipped so a running backup keeps its own
					// status text and counters.
					if (adapter.isTracked(1) || adapter.selection.isSelected(1))
					{
						// photos are tracked, ignore
					}
					else
					{
						// The stored count is a string. Null means no count has been stored yet,
						// so "checking" is shown. Only the exact text "0" counts as nothing
						// pending, so "00" would be shown as a count.
						String strPhotoCount = sharedPref.getString("photoscountnotprotected", null);
						if (strPhotoCount != null)
						{
							try
							{
								if (!strPhotoCount.equalsIgnoreCase("0"))
								{
									dataStore.setPassword(strPhotoCount + getResources().getString(R.string.PHOTOS_ARE_NOT_PROTECTED) + " " + getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
									// The status text is already set before this parse. If the
									// stored count is not a number, the inner catch leaves that
									// text in place but saves no counts.
									totalPhotosCount = Integer.valueOf(strPhotoCount).intValue();
									BackupUtility.saveTotalPhotosCount(this, totalPhotosCount);
									BackupUtility.saveOtherUploadsPhotosCount(this, totalPhotosCount);
								}
								else
								{
									try
									{
										// A zero pending count alone cannot tell "up to date" from
										// "no photos"; the live image count decides which text to
										// show.
										if (BackupUtility.countImages(getApplicationContext()) > 0)
										{
											dataStore.setPassword(getResources().getString(R.string.PHOTOS_All_UPTODATE));
										}
										else
										{
											dataStore.setPassword(getResources().getString(R.string.no_photos));
										}
										BackupUtility.saveTotalPhotosCount(this, 0);
										BackupUtility.saveOtherUploadsPhotosCount(this, 0);
									}
									catch (Resources.NotFoundException e)
									{
										e.printStackTrace();
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							dataStore.setPassword(getResources().getString(R.string.CHECKING_NOT_PROTECTED_COUNT));
						}
					}
				}
				else
				{
					// Without photo access the photos text, held in setPassword, is blank. Videos
					// use setServerName, music setLocale and other files setPort.
					dataStore.setPassword("");
				}

				int totalVideosCount = 0;

				if (PermissionChecker.INSTANCE.checkCategory(this, PermissionType.VIDEOS)) {

					if (adapter.isTracked(2) || adapter.selection.isSelected(2))
					{
						// video is tracked, ignore

					}
					else
					{
						String strVideoCount = sharedPref.getString(
								"videoscountnotprotected", null);

						if (strVideoCount != null) {

							if (!strVideoCount.equalsIgnoreCase("0")) {
								dataStore.setServerName(strVideoCount
										+ getResources().getString(
										R.string.VIDEOS_ARE_NOT_PROTECTED)
										+ " "
										+ getResources().getString(
										R.string.NOT_PROTECTED_MESSAGE));

								// A count that is not a number throws here. The outer catch takes
								// it, so the music and other-files texts are not refreshed on that
								// pass.
								totalVideosCount = Integer
										.valueOf(strVideoCount);
								BackupUtility.saveTotalVideosCount(this,
										totalVideosCount);
								BackupUtility.saveOtherUploadsVideosCount(this,
										totalVideosCount);
							} else

							{
								try {
									if (BackupUtility.countVideos(getApplicationContext()) > 0) {

										dataStore
												.setServerName(getResources()
														.getString(
																R.string.VIDEO_All_UPTODATE));
									} else {
										dataStore.setServerName(getResources()
												.getString(
														R.string.NOVIDEO_TOUPLOAD));
									}

									BackupUtility
											.saveTotalVideosCount(this, 0);
									BackupUtility.saveOtherUploadsVideosCount(
											this, 0);
								} catch (Resources.NotFoundException e) {

									e.printStackTrace();
								}
							}
						} else {

							dataStore.setServerName(getResources().getString(
									R.string.CHECKING_NOT_PROTECTED_COUNT));
						}
					}
				} else {

					dataStore.setServerName("");
				}

				// Photos, Videos widget status

				if (!adapter.isTracked(1) && ! adapter.selection.isSelected(1) && !adapter.isTracked(2) && ! adapter.selection.isSelected(2)) {

					// reset the session total photos videos count
					BackupUtility.saveTotalPhotosVideosCount(this,
							(totalPhotosCount + totalVideosCount));

					if (DashboardActivityNew.uploadTypeIds != null) {
						// reset the upload type IDs
						DashboardActivityNew.uploadTypeIds.clear();
					}
					// reset the processed photos and videos counts
					BackupUtility.saveTotalProcessedPhotosCount(this, 0);
					BackupUtility.saveTotalProcessedVideosCount(this, 0);

				}

				if (!adapter.isTracked(1) && ! adapter.selection.isSelected(1) && !adapter.isTracked(2) && ! adapter.selection.isSelected(2))
				{
					BackupUtility.savePhotosVideosBackupStarted(this, false);
					// The static dashboard flag is cleared here but is not set to true in the else
					// branch; only the saved preference is.
					DashboardActivityNew.photosVideosBackupStarted = false;
				}
				else
				{
					BackupUtility.savePhotosVideosBackupStarted(this, true);
				}

				//Music widget status

				if (PermissionChecker.INSTANCE.checkCategory(this, PermissionType.MUSIC)) {

					if (adapter.isTracked(6) || adapter.selection.isSelected(6))
					{
						//music is tracked, ignore
					}
					else

					{
						String strMusicFileCount = sharedPref.getString("musiccountnotprotected", null);
						if (strMusicFileCount != null)
						{
							if (!strMusicFileCount.equalsIgnoreCase("0"))
							{
								dataStore.setLocale( strMusicFileCount+ getResources().getString(R.string.music_files) + " " + getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
							}
							else
							{
								try
								{

									if (BackupUtility.countAudioRows(getApplicationContext()) > 0)
									{
										dataStore.setLocale(getResources().getString(R.string.MUSIC_UPTODATE));
									}
									else
									{
										dataStore.setLocale(getResources().getString(R.string.NOMUSIC_TOUPLOAD));
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							dataStore.setLocale(getResources().getString(R.string.CHECKING_NOT_PROTECTED_COUNT));
						}
					}
				}
				else
				{
					dataStore.setLocale("");
				}

				//Other Files widget status

				if (PermissionChecker.INSTANCE.checkCategory(this, PermissionType.MANAGE_STORAGE)) {

					if (adapter.isTracked(7) || adapter.selection.isSelected(7))
					{
						//other files is tracked, ignore
					}
					else

					{
						String strAllOtherFileCount = sharedPref.getString("otherfilescountnotprotected", null);
						if (strAllOtherFileCount != null)
						{
							if (!strAllOtherFileCount.equalsIgnoreCase("0"))
							{
								// From API 30 on, other files need all-files access. Without it
								// the text stays blank even when a count is stored.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
									if (!Environment.isExternalStorageManager()) {
										dataStore.setPort("");
									} else {
										dataStore.setPort(strAllOtherFileCount+ getResources().getString(R.string.files_new) + " " + getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
									}
								} else {
									dataStore.setPort(strAllOtherFileCount+ getResources().getString(R.string.files_new) + " " + getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
								}
							} else {
								// Build.VERSION_CODES.R for API 30
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
									if (!Environment.isExternalStorageManager()) {
										dataStore.setPort("");
									} else {
										dataStore.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
									}
								} else {
									dataStore.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
								}

							}
						} else {

							dataStore.setPort(getResources().getString(R.string.CHECKING_NOT_PROTECTED_COUNT));
						}
					}
				}
				else
				{
					dataStore.setPort("");
				}

				// Backup-all totals are zeroed only when none of the four categories is tracked or
				// selected.
				if (!adapter.isTracked(1) && ! adapter.selection.isSelected(1)
						&& !adapter.isTracked(2) && ! adapter.selection.isSelected(2)
						&& !adapter.isTracked(6) && ! adapter.selection.isSelected(6)
						&& !adapter.isTracked(7) && ! adapter.selection.isSelected(7))
				{
					// reset the backup-all total file count
					BackupUtility.saveTotalFileCountCategoryBackupAll(this, 0);

					// reset the backup-all processed count
					BackupUtility.saveTotalProcessedCountCategoryBackupAll(this, 0);
				}
			} else {

				// no category is accessible
				dataStore.setPassword("");
				dataStore.setServerName("");
				dataStore.setLocale("");
				dataStore.setPort("");
			}
		} catch (Exception e) {
			// Any failure ends the refresh early and is logged; slots set before the failure keep
			// their new text.
			AppLogger.appendLog(getApplicationContext(), logTag
					+ " setAllCategoryStatus_onCreate exception = "
					+ AppUtils.stackTraceToString(e));

			e.printStackTrace();
		}
	}

	private void clearUploadQueue() {

		try {
			getApplicationContext()
					.getSharedPreferences(
							AppUtils.getPrefsName(getApplicationContext()),
							Context.MODE_PRIVATE);
			// Only the status slots of selected categories are blanked. The four slots below are
			// cleared on every call.
			if (adapter.selection.isSelected(1)) {

				dataStore.setPassword("");

			}

			if (adapter.selection.isSelected(2)) {

				dataStore.setServerName("");
			}
			if (adapter.selection.isSelected(6)) {

				dataStore.setLocale("");
			}
			if (adapter.selection.isSelected(7)) {

				dataStore.setPort("");
			}
			dataStore.setUsername("");
			dataStore.setUid("");
			dataStore.setPwd("");
			dataStore.setEmail("");

			// With an empty selection no delete is issued.
			if (adapter.selection.count() > 0) {

				int count2 = 0;
				String filter = "";
				for (Integer s : adapter.selection.selectedTypes()) {

					// Only the first term goes in without " OR ", so the filter never starts with
					// an operator.
					if (count2 == 0) {
						filter += "uploadfilemime="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(s.intValue()));
						count2++;
					} else {
						filter += " OR uploadfilemime="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(s.intValue()));
					}

				}

				// Each selected type id becomes one quoted term, so a selection of 1 and 6 gives
				// "(uploadfilemime='1' OR uploadfilemime='6') AND uploadstatus='3'". The
				// parentheses keep the status test applying to every type, not just the last one.
				filter = "(" + filter + ")"
						+ " AND uploadstatus="
						+ DatabaseUtils.sqlEscapeString("3");
				final String finalfilter = filter;
				// The delete runs on its own thread, off the UI thread. The finally block below
				// calls adapter.release() without waiting for it, so rows can still be present
				// right after this method returns.
				new Thread(new Runnable() {

					@Override
					public void run() {
						getContentResolver().delete(
								MyIDriveOnlineProvider.uploadInfoUri,
								finalfilter, null);

					}
				}).start();

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when building the filter throws, so the adapter is released on every path.
			adapter.release();
		}
	}

	private void applyFullWidthButton() {
		try {

			bottomBar.setWeightSum(1);
			// These are bottomBar's own layout params, and the cast needs bottomBar's parent to be
			// a LinearLayout. Any failure is swallowed and leaves the buttons as they were.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			// The weight equals the weight sum of 1, so the backup button takes the full width.
			params.weight = bottomBar.getWeightSum();
			backupButton.setLayoutParams(params);
			backupButton.setTextSize(22);
			backupButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selector));
		} catch (Exception e) {
		}
	}

	private void applySplitButtons() {
		try {

			bottomBar.setWeightSum(2);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
			// One params object with weight 1 of sum 2 is shared by both buttons, giving each half
			// the width.
			params.weight = 1;

			backupButton.setLayoutParams(params);
			selectAllButton.setLayoutParams(params);
			backupButton.setTextSize(20);
			backupButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selector));
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the status text of one category (1 photos, 2 videos, 6 music, 7 other files), then
	 * deletes its upload rows with status 3 in the background.
	 */
	private void resetCategoryStatus(final int categoryId) {

		try {
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences(
							AppUtils.getPrefsName(getApplicationContext()),
							Context.MODE_PRIVATE);
			switch (categoryId) {
				case 1:

					// Only the photos and videos cases reset these flags.
					isUploading = false;
					isQuotaLoaded = false;
					String strPhotoCount = sharedPref.getString(
							"photoscountnotprotected", null);

					if (strPhotoCount != null) {

						try {

							if (!strPhotoCount.equalsIgnoreCase("0")) {
								dataStore.setPassword(strPhotoCount
										+ getResources().getString(
										R.string.PHOTOS_ARE_NOT_PROTECTED)
										+ " "
										+ getResources().getString(
										R.string.NOT_PROTECTED_MESSAGE));
							} else {

								try {
									if (BackupUtility.countImages(getApplicationContext()) > 0) {

										dataStore
												.setPassword(getResources()
														.getString(
																R.string.PHOTOS_All_UPTODATE));
									} else

									{
										dataStore.setPassword(getResources()
												.getString(R.string.no_photos));
									}

								} catch (Resources.NotFoundException e) {

									e.printStackTrace();
								}
							}

						} catch (Exception e) {

							e.printStackTrace();
						}

					} else {
						// With no stored count, the live image count is shown as the pending
						// number instead of "checking".
						int totalFilesCount = 0;
						if ((totalFilesCount = BackupUtility.countImages(getApplicationContext())) > 0) {

							dataStore.setPassword(totalFilesCount
									+ getResources().getString(
									R.string.PHOTOS_ARE_NOT_PROTECTED)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else

						{
							dataStore.setPassword(getResources().getString(
									R.string.no_photos));
						}
					}
					break;

				case 2:
					isBannerShown = false;
					isPermissionAsked = false;
					String strVideoCount = sharedPref.getString(
							"videoscountnotprotected", null);

					if (strVideoCount != null) {

						if (!strVideoCount.equalsIgnoreCase("0")) {
							dataStore.setServerName(strVideoCount
									+ getResources().getString(
									R.string.VIDEOS_ARE_NOT_PROTECTED)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else

						{
							try {

								if (BackupUtility.countVideos(getApplicationContext()) > 0) {

									dataStore
											.setServerName(getResources()
													.getString(
															R.string.VIDEO_All_UPTODATE));
								} else {
									dataStore.setServerName(getResources()
											.getString(
													R.string.NOVIDEO_TOUPLOAD));
								}
							} catch (Resources.NotFoundException e) {

								e.printStackTrace();
							}
						}

					} else {

						int totalFilesCount = 0;
						if ((totalFilesCount = BackupUtility.countVideos(getApplicationContext())) > 0) {

							dataStore.setServerName(totalFilesCount
									+ getResources().getString(
									R.string.VIDEOS_ARE_NOT_PROTECTED)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else {
							dataStore.setServerName(getResources().getString(
									R.string.NOVIDEO_TOUPLOAD));
						}
					}
					break;
				//music
				case 6:
					String strMusicFileCount = sharedPref.getString(
							"musiccountnotprotected", null);

					if (strMusicFileCount != null) {

						if (!strMusicFileCount.equalsIgnoreCase("0")) {
							dataStore.setLocale(strMusicFileCount
									+ getResources().getString(
									R.string.music_files)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else

						{
							try {

								if (BackupUtility.countAudioRows(getApplicationContext()) > 0) {

									dataStore
											.setLocale(getResources()
													.getString(
															R.string.MUSIC_UPTODATE));
								} else {
									dataStore.setLocale(getResources()
											.getString(
													R.string.NOMUSIC_TOUPLOAD));
								}
							} catch (Exception e) {

								e.printStackTrace();
							}
						}

					} else {

						int totalFilesCount = 0;
						if ((totalFilesCount = BackupUtility.countAudioRows(getApplicationContext())) > 0) {

							dataStore.setLocale(totalFilesCount
									+ getResources().getString(
									R.string.music_files)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else {
							dataStore.setLocale(getResources().getString(
									R.string.NOMUSIC_TOUPLOAD));
						}
					}
					break;
				case 7:
					String strAllOtherFilesCount = sharedPref.getString(
							"otherfilescountnotprotected", null);

					if (strAllOtherFilesCount != null) {

						if (!strAllOtherFilesCount.equalsIgnoreCase("0")) {
							dataStore.setPort(strAllOtherFilesCount
									+ getResources().getString(
									R.string.files_new)
									+ " "
									+ getResources().getString(
									R.string.NOT_PROTECTED_MESSAGE));
						} else {
							// Build.VERSION_CODES.R for API 30
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// The same all-files access rule applies from API 30 on; without
								// it the "up to date" text is not shown.
								if (Environment.isExternalStorageManager()) {
									dataStore.setPort(getResources().getString(
											R.string.OTHERFILES_UPTODATE));
								} else {
									dataStore.setPort("");
								}
							} else {
								dataStore.setPort(getResources().getString(
										R.string.OTHERFILES_UPTODATE));
							}

						}

					} else {
						// Unlike the media cases, other files have no live count to fall back on,
						// so a missing count leaves the text blank.
						dataStore.setPort("");
					}
					break;

				default:
					break;
			}

			// reset upload queue
			new Thread(new Runnable() {

				@Override
				public void run() {

					// The parameter categoryId shadows the field of the same name and is final so
					// this Runnable can capture it. An id outside 1, 2, 6 and 7 still deletes its
					// status-3 rows even though the switch sets no text.
					String filter = "uploadfilemime="
							+ DatabaseUtils.sqlEscapeString(String
							.valueOf(categoryId))
							+ " AND uploadstatus="
							+ DatabaseUtils.sqlEscapeString("3");

					getContentResolver().delete(
							MyIDriveOnlineProvider.uploadInfoUri, filter, null);

				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Released on every path, including when the switch throws.
			adapter.release();
		}
	}


}
