package com.dordero.android.idriveonline.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.loader.app.LoaderManager;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import account.CredentialCheckTask;
import app.adapters.BackupAllAdapter;
import listeners.CategoryClickListener2;
import listeners.CategoryListener;
import listeners.OnDataChangeListener;
import listeners.OnProgressListener;
import app.util.AccountSession;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

/**
 * Activity that toggles upload categories by number (0 to 7) and writes a status label for each
 * into accountSession; category 1 is photos, 2 videos, 6 music and 7 other files, going by the
 * labels written.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy_New extends IDriveActivity
		implements OnDataChangeListener,
		CategoryClickListener2, GetTokenTask.ResultListener, OnProgressListener, DialogInterface.OnCancelListener,
		CredentialCheckTask.ResultListener, View.OnClickListener, CategoryListener, LoaderManager.LoaderCallbacks<Cursor> {

	SharedPreferences prefs;
	public BackupAllAdapter adapter;
	private boolean isQuotaLoaded;
	private boolean isBannerShown;
	private boolean isUploading;
	private boolean isPermissionAsked;
	private boolean busy;

	private AccountSession accountSession;

	public String statusMessage;

	/**
	 * Background thread that stores the category rows. It holds the activity only weakly, so a
	 * pending save does not keep a finished activity alive.
	 */
	private static class ContentValuesSaver extends Thread {
		WeakReference < BackupallActivtiy_New > activity = null;
		ContentValues[] values;

		public ContentValuesSaver(ContentValues[] value, BackupallActivtiy_New activity) {
			values = value;
			this.activity = new WeakReference < BackupallActivtiy_New > (activity);
		}

		@Override
		public void run() {

			// If the activity has already been collected, nothing is saved.
			if (activity.get() == null) {
				return;
			}
			UploadCategoriesHandler catHandler = new UploadCategoriesHandler(activity.get().getApplicationContext());

			// A null array is skipped rather than passed on.
			if (values != null)
				catHandler.onAutoCameraUploadSelected(values);

		}
	}

	/**
	 * Writes the count label for one category from the stored "not protected" count. A null
	 * preference means no stored count, so the device is counted instead. "0" means nothing is
	 * pending, and the label then depends on whether any media exists at all.
	 */
	private void showCountsForType(final int type) {
		try {
		SharedPreferences prefs = this.getApplicationContext()
				.getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
		switch (type) {

		case 1:

			// Selecting photos sets isQuotaLoaded and clears isUploading; checkUploadStatus sets
			// isUploading instead.
			isQuotaLoaded = true;
			isUploading = false;
			String photoscountNotprotected = prefs.getString("photoscountnotprotected", null);
			if (photoscountNotprotected == null) {

				int photoscount = BackupUtility.countImages(getApplicationContext());

				if (photoscount > 0) {
					// Label is the number followed by the localized suffix, for example 12 images
					// give "12" plus the photos_selected text.
					accountSession.setPassword(photoscount + getResources().getString(R.string.photos_selected));
					BackupUtility.saveTotalPhotosCount(this, photoscount);
					BackupUtility.saveOtherUploadsPhotosCount(this, photoscount);
				} else {
					accountSession.setPassword(getResources().getString(R.string.no_photos));
					BackupUtility.saveTotalPhotosCount(this, 0);
					BackupUtility.saveOtherUploadsPhotosCount(this, 0);
				}

			} else {
				try{
				// The check is a string compare, so "00" or " 0" takes the count branch and is
				// parsed as a number.
				if (!photoscountNotprotected.equalsIgnoreCase("0")) {
					accountSession.setPassword(photoscountNotprotected
							+ getResources().getString(R.string.photos_selected));
					// A non-numeric stored value makes parseInt throw; the surrounding catch
					// leaves the label already set but the totals unsaved.
					BackupUtility.saveTotalPhotosCount(this, Integer.parseInt(photoscountNotprotected));
					BackupUtility.saveOtherUploadsPhotosCount(this, Integer.parseInt(photoscountNotprotected));
				} else {

					try {
						int imagecount = BackupUtility.countImages(getApplicationContext());
						if (imagecount > 0)
							accountSession.setPassword(getResources().getString(R.string.PHOTOS_All_UPTODATE));
						else
							accountSession.setPassword(getResources().getString(R.string.no_photos));
						BackupUtility.saveTotalPhotosCount(this, 0);
						BackupUtility.saveOtherUploadsPhotosCount(this, 0);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			break;

		case 2:
			isBannerShown = true;
			isPermissionAsked=false;
			String videoscountNotProtected = prefs.getString("videoscountnotprotected", null);
			if (videoscountNotProtected == null) {

				int vcount = BackupUtility.countVideos(getApplicationContext());

				if (vcount > 0) {
					accountSession.setServerName(vcount + getResources().getString(R.string.videos_selected));
					BackupUtility.saveTotalVideosCount(this, vcount);
					BackupUtility.saveOtherUploadsVideosCount(this, vcount);
				} else {
					accountSession.setServerName(getResources().getString(R.string.NOVIDEO_TOUPLOAD));
					BackupUtility.saveTotalVideosCount(this, 0);
					BackupUtility.saveOtherUploadsVideosCount(this, 0);
				}

			} else {

				// Unlike the photo branch there is no inner catch here, so a bad stored value
				// falls to the outer catch and the totals are not saved.
				if (!videoscountNotProtected.equalsIgnoreCase("0")) {
					accountSession.setServerName(videoscountNotProtected
							+ getResources().getString(R.string.videos_selected));
					BackupUtility.saveTotalVideosCount(this, Integer.parseInt(videoscountNotProtected));
					BackupUtility.saveOtherUploadsVideosCount(this, Integer.parseInt(videoscountNotProtected));
				} else {
					try {
						int videcount = BackupUtility.countVideos(getApplicationContext());
						if (videcount > 0)
							accountSession.setServerName(getResources().getString(R.string.VIDEO_All_UPTODATE));
						else
							accountSession.setServerName(getResources().getString(R.string.NOVIDEO_TOUPLOAD));
						BackupUtility.saveTotalVideosCount(this, 0);
						BackupUtility.saveOtherUploadsVideosCount(this, 0);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}

			}

			break;

		case 6:

			String mcountnotProtected = prefs.getString("musiccountnotprotected", null);
			if (mcountnotProtected == null) {

				int musiccount = BackupUtility.countAudioRows(getApplicationContext());

				// Music counts are only shown, never saved, and a zero count still produces a "0
				// ..." label.
				accountSession.setLocale(musiccount + getResources().getString(R.string.music_files_selected));

			} else {
				if (!mcountnotProtected.equalsIgnoreCase("0")) {
					accountSession.setLocale(mcountnotProtected
							+ getResources().getString(R.string.music_files_selected));
				} else {
					try {
						int musiccount = BackupUtility.countAudioRows(getApplicationContext());

						if (musiccount > 0) {

							accountSession.setLocale(getResources().getString(R.string.MUSIC_UPTODATE));
						} else {
							accountSession.setLocale(getResources().getString(R.string.NOMUSIC_TOUPLOAD));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			break;

		case 7:

			String otherfilescountnotProtected = prefs.getString("otherfilescountnotprotected", null);
			// With no stored count, other files are shown as "all" files selected rather than
			// counted.
			if (otherfilescountnotProtected == null) {
				accountSession.setPort(getResources().getString(R.string.all)
						+ getResources().getString(R.string.files_selected));
			} else {
				if (!otherfilescountnotProtected.equalsIgnoreCase("0")) {
					accountSession.setPort(
							otherfilescountnotProtected + getResources().getString(R.string.files_selected));
				} else {
					// From Android 11 the up-to-date label is shown only with all-files access;
					// without it the label is blank.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if(Environment.isExternalStorageManager())
						accountSession.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
						else  accountSession.setPort("");
					}else
					accountSession.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
				}

			}

			break;

		default:
			break;
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// Runs even when a branch threw, so the list always reflects whatever labels were set.
			adapter.refresh();
		}
	}

	// Selects the automatic photo category (and the video category when video upload is enabled)
	// and stores the category values in the background.
	private void initDashboardUploads() {
		SharedPreferences uploadprefs = getSharedPreferences(AppUtils.getPrefsName(BackupallActivtiy_New.this),
				Context.MODE_PRIVATE);
		adapter.selection.removeSelection(1);
		// The video flag is read from the prefs field, not uploadprefs; a missing value counts as
		// disabled.
		String uploadvideo = prefs.getString("UploadVideo", "");
		// One row for photos, plus one for videos when video upload is enabled.
		int itemsCount = 2;

		if (uploadvideo.equalsIgnoreCase("enable")) {
			adapter.selection.removeSelection(2);
			int otherUploadstotalPhotosCountDashboard = uploadprefs.getInt("otherUploadstotalPhotosCountDashboard", 0);
			int otherUploadstotalVideosCountDashboard = uploadprefs.getInt("otherUploadstotalVideosCountDashboard", 0);
			BackupUtility.saveTotalPhotosCount(this, otherUploadstotalPhotosCountDashboard);
			BackupUtility.saveTotalVideosCount(this, otherUploadstotalVideosCountDashboard);
			isQuotaLoaded = true;
			isBannerShown = true;
			updateSelectAllState();

		} else {

			// Video upload is off, so only the photo row is saved below.
			BackupUtility.updateTotalProcessedCounts(BackupallActivtiy_New.this, 2);

			int otherUploadstotalPhotosCountDashboard = uploadprefs.getInt("otherUploadstotalPhotosCountDashboard", 0);
			BackupUtility.saveTotalPhotosCount(this, otherUploadstotalPhotosCountDashboard);
			itemsCount--;
			isQuotaLoaded = true;
			isBannerShown = false;
		}
		saveDashboardCounts();

		ContentValues[] autocameravalues = new ContentValues[itemsCount];

		// Categories are numbered from 1, so i maps to index i - 1: rows for category 1 and, when
		// enabled, category 2, each in mode 2 with state 0.
		for (int i = 1; i <= itemsCount; i++) {
			ContentValues values = new ContentValues();
			values.put(UploadColumns.CATEGORY, i);
			values.put(UploadColumns.MODE, 2);
			values.put(UploadColumns.STATE, 0);

			autocameravalues[i - 1] = values;

		}
		// Saving runs off the UI thread and the method returns before it finishes.
		new ContentValuesSaver(autocameravalues, BackupallActivtiy_New.this).start();

	}

	/**
	 * Sets selection and label for a category from its upload rows with status 3. Any exception is
	 * printed and leaves the labels as far as they got.
	 */
	private void checkUploadStatus(int type) {
		try {
		SharedPreferences prefs = this.getApplicationContext()
				.getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);

		// entries of this category whose upload status is 3
		String sql = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(type)) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString("3");
		int count = 0;
		Cursor cursor = null;
		// A failed query counts as zero entries rather than stopping the update.
		try {
			cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, sql, null, null);
			if (cursor != null)
				count = cursor.getCount();
		} catch (SQLException e1) {
			count = 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		switch (type) {
		case 1:
			// For photos the database count is replaced by the size of the selective backup set; a
			// missing set keeps the database count.
			Set<String> selectiveBackup = AppPrefs.getInstance().getStringSet("selectiveBackup", new HashSet<>());
			if (selectiveBackup != null)
				count = selectiveBackup.size();

			isQuotaLoaded = true;
			isUploading = true;
			// Any pending entry selects the category (with arrow key 0); none deselects it and
			// shows how many items are not protected.
			if (count > 0) {
				adapter.selection.putSelection(1, 0);
				accountSession.setPassword(count + getResources().getString(R.string.photos_selected));
				saveSelectivePhotosCount(this, count);
			} else {
				adapter.selection.removeSelection(1);
				String photoscountNotprotected = prefs.getString("photoscountnotprotected", null);
				if (photoscountNotprotected == null) {
					int photocount = BackupUtility.countImages(getApplicationContext());

					if (photocount > 0) {
						accountSession.setPassword(photocount + getResources().getString(R.string.PHOTOS_ARE_NOT_PROTECTED) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));

					} else {
						accountSession.setPassword(getResources().getString(R.string.no_photos));
						saveSelectivePhotosCount(this, 0);
					}

				} else {
					try{
					if (!photoscountNotprotected.equalsIgnoreCase("0")) {
						accountSession.setPassword(photoscountNotprotected + getResources().getString(R.string.PHOTOS_ARE_NOT_PROTECTED) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
					} else {

						try {
							int photocount = BackupUtility.countImages(getApplicationContext());
							if (photocount > 0)
								accountSession.setPassword(getResources().getString(R.string.PHOTOS_All_UPTODATE));
							else
								accountSession.setPassword(getResources().getString(R.string.no_photos));
							saveSelectivePhotosCount(this, 0);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}

					}}catch(Exception e){
						e.printStackTrace();
					}
				}

			}
			break;

		case 2:
			isBannerShown = true;
			isPermissionAsked=true;
			if (count > 0) {
				adapter.selection.putSelection(2, 0);
				accountSession.setServerName(count + getResources().getString(R.string.videos_selected));
				saveTotalVideosCount(this, count);
			} else {
				adapter.selection.removeSelection(2);
				String videoscountNotProtected = prefs.getString("videoscountnotprotected", null);
				if (videoscountNotProtected == null) {

					int vcount = BackupUtility.countVideos(getApplicationContext());

					if (vcount > 0) {
						accountSession.setServerName(vcount + getResources().getString(R.string.VIDEOS_ARE_NOT_PROTECTED) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
					} else {
						accountSession.setServerName(getResources().getString(R.string.NOVIDEO_TOUPLOAD));
						saveTotalVideosCount(this, 0);
					}

				} else {

					if (!videoscountNotProtected.equalsIgnoreCase("0")) {
						accountSession.setServerName(videoscountNotProtected + getResources().getString(R.string.VIDEOS_ARE_NOT_PROTECTED) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
					} else {
						try {
							int videcount = BackupUtility.countVideos(getApplicationContext());
							if (videcount > 0)
								accountSession.setServerName(getResources().getString(R.string.VIDEO_All_UPTODATE));
							else
								accountSession.setServerName(getResources().getString(R.string.NOVIDEO_TOUPLOAD));
							saveTotalVideosCount(this, 0);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}

				}

			}
			break;

		case 6:

			if (count > 0) {
				adapter.selection.putSelection(6, 0);
				accountSession.setLocale(count + getResources().getString(R.string.music_files_selected));
			} else {
				adapter.selection.removeSelection(6);
				String mcountnotProtected = prefs.getString("musiccountnotprotected", null);
				if (mcountnotProtected == null) {

					int musiccount = BackupUtility.countAudioRows(getApplicationContext());

					if (musiccount > 0) {

						accountSession.setLocale(musiccount + getResources().getString(R.string.music_files) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
					} else {
						accountSession.setLocale(getResources().getString(R.string.NOMUSIC_TOUPLOAD));
					}

				} else {
					try{
					if (!mcountnotProtected.equalsIgnoreCase("0")) {
						accountSession.setLocale(mcountnotProtected + getResources().getString(R.string.music_files) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));

					} else {
						try {
							int musiccount = BackupUtility.countAudioRows(getApplicationContext());
							if (musiccount > 0)
								accountSession.setLocale(getResources().getString(R.string.MUSIC_UPTODATE));
							else
								accountSession.setLocale(getResources().getString(R.string.NOMUSIC_TOUPLOAD));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}}catch(Exception e){
						e.printStackTrace();
					}


				}

			}
			break;
		case 7:

			if (count > 0) {

				adapter.selection.putSelection(7, 0);
				accountSession.setPort(count + getResources().getString(R.string.files_selected));
			} else {
				adapter.selection.removeSelection(7);
				String otherfilescountnotProtected = prefs.getString("otherfilescountnotprotected", null);
				// With no stored count, other files get an empty label here, unlike
				// showCountsForType.
				if (otherfilescountnotProtected == null) {
					accountSession.setPort("");
				} else {
					if (!otherfilescountnotProtected.equalsIgnoreCase("0")) {
						accountSession.setPort(otherfilescountnotProtected + getResources().getString(R.string.files_new) + " "
								+ getResources().getString(R.string.NOT_PROTECTED_MESSAGE));
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							if(Environment.isExternalStorageManager())
							accountSession.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
							else  accountSession.setPort("");
						}else
						accountSession.setPort(getResources().getString(R.string.OTHERFILES_UPTODATE));
					}
				}

			}
			break;
		}
	} catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Toggles one category on a tap. While busy a selected category is not deselected; the select
	 * path runs again instead.
	 */
	private void toggleType(final int type, final int arrowKey) {
	switch (type) {
		case 0:
			// Tracked categories 0, 3, 4 and 5 ignore taps, both to select and to deselect.
			if (!adapter.isTracked(type)) {
				if (adapter.selection.isSelected(0) && !busy) {
					adapter.selection.removeSelection(0);
					break;
				}
				adapter.selection.putSelection(0, arrowKey);
			}
			break;
		case 1:
			if (adapter.selection.isSelected(1) && !busy) {
				adapter.selection.removeSelection(1);
				// drop the selective photo backup list
				SharedPreferences.Editor editor = AppPrefs.getInstance().edit();
				// Deselecting photos also drops the stored selective backup list, so a later check
				// falls back to the database count.
				editor.putStringSet("selectiveBackup", null);
				editor.apply();
				resetCategoryStatus(type);
				break;
			}
			adapter.selection.putSelection(1, arrowKey);
			showCountsForType(type);
			break;
		case 2:
			if (adapter.selection.isSelected(2) && !busy) {
				adapter.selection.removeSelection(2);
				resetCategoryStatus(type);
				break;
			}
			adapter.selection.putSelection(2, arrowKey);
			showCountsForType(type);
			break;
		case 3:
			if (!adapter.isTracked(type)) {
				if (adapter.selection.isSelected(3) && !busy) {
					adapter.selection.removeSelection(3);
					break;
				}
				adapter.selection.putSelection(3, arrowKey);
			}
			break;
		case 4:
			if (!adapter.isTracked(type)) {
				if (adapter.selection.isSelected(4) && !busy) {
					adapter.selection.removeSelection(4);
					break;
				}
				adapter.selection.putSelection(4, arrowKey);
			}
			break;
		case 5:
			if (!adapter.isTracked(type)) {
				if (adapter.selection.isSelected(5) && !busy) {
					adapter.selection.removeSelection(5);
					break;
				}
				adapter.selection.putSelection(5, arrowKey);
			}
			break;
		case 6:
			// The server tree is fetched on every music tap, whether it selects or deselects.
			BackupUtility.fetchServerTree(getApplicationContext());
			if (adapter.selection.isSelected(6) && !busy) {
				adapter.selection.removeSelection(6);
				resetCategoryStatus(type);
				break;
			}
			adapter.selection.putSelection(6, arrowKey);
			showCountsForType(type);
			break;
		case 7:
			if (adapter.selection.isSelected(7) && !busy) {
				adapter.selection.removeSelection(7);
				resetCategoryStatus(type);
				break;
			}
			adapter.selection.putSelection(7, arrowKey);
			showCountsForType(type);
			break;
		default:
			break;
	}

		// Runs after every type, including unknown ones, so the select-all state follows the final
		// selection.
		updateSelectAllState();
	}

}
