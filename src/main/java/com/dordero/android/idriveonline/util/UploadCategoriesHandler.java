/*
 * Keeps a queue of upload categories as rows in the provider's category table and works through it
 * one category at a time. Entry points (auto camera upload, backup now, charge check, the two
 * resume methods and the app-killed restart) find or flag the current row, then
 * startUploadingCategory dispatches to a per-category routine that either runs a processing
 * handler or enqueues WorkManager work. When a photo, video, music or document pass reports
 * nothing left, removeCurrentAndProcessNext deletes that category and processNextCategory picks
 * the next key at or after it, wrapping to the smallest. State is shared through the category and
 * info tables, the preference file and the dashboard activity's static category collection.
 * Battery and network listeners are registered while work waits and unregistered when no category
 * is found to run.
 */
package com.dordero.android.idriveonline.util;

import static com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE;
import static com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.jobIntentService.BatteryChangeService;
import com.dordero.android.people.task.FaceDownloadTask;
import com.dordero.android.workmanager.FileUploadHandlerWorkManager;
import com.dordero.android.workmanager.FileuploadWorkManager;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds only an application context, preference handles and a notification helper, so every call
 * reads the queue fresh from the provider and nothing about the queue is cached between calls.
 */
public class UploadCategoriesHandler {
	Context context;
	String TAG = "UploadCategoriesHandler";
	/**
	 * Both handles point at the same private preference file; this editor is used only for the
	 * module_insertion flag, and the notification flags are cleared through a separate local
	 * editor.
	 */
	SharedPreferences settings = null;
	SharedPreferences.Editor editor = null;
	/**
	 * Notification helper singleton, used only to cancel the special notification after a photo,
	 * video, music or document category finishes and the queue moves on.
	 */
	private IDriveNotificationHelper mNotificationHelper_networkchange = null;

	public UploadCategoriesHandler(Context context) {
		// Keeps the application context rather than the caller's, so this object does not hold a
		// reference to an activity; the preferences below are opened through the passed context.
		this.context = context.getApplicationContext();
		settings = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);
		mNotificationHelper_networkchange = IDriveNotificationHelper
				.getInstance();
		// One editor is created up front and reused for every module_insertion write in the
		// auto-upload methods.
		editor = settings.edit();
	}

	// AUTO CAMERA UPLOAD CASE ::
	public void onAutoCameraUploadSelected(ContentValues[] contentValuesArray) {
		// The code pairs index 0 with the category 1 checks and index 1 with the category 2
		// checks, so callers must put the row for category 1 first and the row for category 2
		// second when both are passed.
		int currentUploadingCategory = getCurrentlyUploadingCategory();
		// bulk insert when no category exist already
		if (currentUploadingCategory == -1) {
			// With no current row the whole array is inserted at once, and
			// onBackupNowButtonClicked then picks the lowest category/module row, flags it current
			// and starts it.
			context.getContentResolver().bulkInsert(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValuesArray);
			AppLogger.log(context, TAG
					+ " currentCategory  :: called from onAutoCameraUploadSelected"
					+ currentUploadingCategory);
			// handling as live upload case
			onBackupNowButtonClicked();

		} else {
			// check for it is photo
			HashMap<Integer, ArrayList<Integer>> hasMapCategoryModule = getUploadingCategoriesMap();
			// A category already holding a row with module 1, 2, 3 or 4 is left alone, so repeated
			// calls do not add duplicate rows; only a category whose queued rows all use other
			// module values (for example only 0) goes further.
			if (hasMapCategoryModule.containsKey(1)) {
				ArrayList<Integer> listModules = hasMapCategoryModule
						.get(1);

				if (listModules.contains(2)
						|| listModules.contains(3)
						|| listModules.contains(1)) {
					// already queued
				} else if (listModules.contains(4)) {
					// already queued
				} else {
					// If category 1 is the one currently uploading, the new work is fed into a
					// processing pass with module 2 instead of queueing another row; otherwise the
					// row is inserted to wait its turn.
					if (currentUploadingCategory == 1) {

						// module_insertion is true only while processPhotos runs and is reset in
						// finally, so it returns to false even when processing throws; commit
						// writes synchronously, unlike apply.
						editor.putBoolean("module_insertion", true).commit();

						PhotosProcessingHandler handler = new PhotosProcessingHandler(
								context);
						try {
							AppLogger
									.log(context,
											TAG
													+ " :: called from onAutoCameraUploadSelected 1 ");
							handler.processPhotos(2);

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Loader cleanup runs whether processing returned or threw.
							handler.handleLoadersCleanup();

							editor.putBoolean("module_insertion", false)
									.commit();
						}
					} else {
						context.getContentResolver().insert(
								CONTENT_URI_UPLOAD_CATEGORY_TABLE,
								contentValuesArray[0]);
					}
				}

			} else {
				// No category 1 row is queued at all, so the row is added; it is not started
				// because another category is current.
				context.getContentResolver().insert(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE,
						contentValuesArray[0]);
			}

			// check for it is Videos
			if (contentValuesArray.length > 1) {
				// Reached only when a second element exists, so a one-element array never reads
				// contentValuesArray[1].
				if (hasMapCategoryModule.containsKey(2)) {
					ArrayList<Integer> listModules = hasMapCategoryModule
							.get(2);

					if (listModules.contains(2)
							|| listModules.contains(3)
							|| listModules.contains(1)) {
						// already queued
					} else if (listModules
							.contains(4)) {
						// already queued
					} else {

						// Same pattern as for category 1: a running category 2 takes the new work
						// through processVideos(2), with the face download task posted first.
						if (currentUploadingCategory == 2) {
							AppLogger
									.log(context,
											TAG
													+ " :: called from onAutoCameraUploadSelected");
							// Only posts to the main thread and returns, so the video processing
							// below starts without waiting for it.
							callFaceDownloadTask();

							editor.putBoolean("module_insertion", true)
									.commit();

							VideosProcessingHandler handler = new VideosProcessingHandler(
									context);
							try {
								handler.processVideos(2);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								editor.putBoolean("module_insertion", false)
										.commit();
								handler.handleLoadersCleanup();

							}
						} else {
							context
									.getContentResolver()
									.insert(CONTENT_URI_UPLOAD_CATEGORY_TABLE,
											contentValuesArray[1]);

						}
					}

				} else {
					context.getContentResolver().insert(
							CONTENT_URI_UPLOAD_CATEGORY_TABLE,
							contentValuesArray[1]);
				}

			}
		}
	}

	// AUTO CAMERA VIDEOS UPLOAD ::
	public void onAutoCameraVideosEnable(ContentValues contentValues) {
		// Single-row version of the category 2 half of onAutoCameraUploadSelected: insert and
		// start when nothing is current, merge into a running category 2 pass, skip when module 1
		// to 4 is already queued, or queue the row.
		int currentUploadingCategory = getCurrentlyUploadingCategory();

		// insert new category
		if (currentUploadingCategory == -1) {
			context.getContentResolver().insert(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues);
			AppLogger.log(context, TAG
					+ " currentCategory :: called from onAutoCameraVideosEnable"
					+ currentUploadingCategory);
			// handling as live upload case
			onBackupNowButtonClicked();

		} else {
			// check for it is Videos
			HashMap<Integer, ArrayList<Integer>> hasMapCategoryModule = getUploadingCategoriesMap();
			if (hasMapCategoryModule.containsKey(2)) {
				ArrayList<Integer> listModules = hasMapCategoryModule
						.get(2);

				if (listModules.contains(2)
						|| listModules.contains(3)
						|| listModules.contains(1)) {
					// already queued
				} else if (listModules.contains(4)) {
					// already queued
				} else {

					if (currentUploadingCategory == 2) {

						AppLogger
								.log(context,
										TAG
												+ " :: called from onAutoCameraVideosEnable");
						callFaceDownloadTask();

						// Flag set around processVideos and cleared in finally, matching the
						// category 1 path above.
						editor.putBoolean("module_insertion", true).commit();

						VideosProcessingHandler handler = new VideosProcessingHandler(
								context);
						try {
							handler.processVideos(2);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							editor.putBoolean("module_insertion", false)
									.commit();
							handler.handleLoadersCleanup();

						}
					} else {
						context.getContentResolver().insert(
								CONTENT_URI_UPLOAD_CATEGORY_TABLE,
								contentValues);
					}
				}

			} else {
				context.getContentResolver().insert(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues);
			}
		}
	}

	public void onBackupNowButtonClicked() {
		// Starts the queue when no row is flagged current, otherwise resumes the current category.
		// Example: rows (2,0) and (1,3) sort by category then module, so (1,3) is read first,
		// category 1 is flagged current and started with module 3.
		int currentUploadingCategory = getCurrentlyUploadingCategory();
		// case when no upload running
		if (currentUploadingCategory == -1) {
			AppLogger.log(context, TAG
					+ " onBackupNowButtonClicked called  current category = "
					+ currentUploadingCategory);
			Cursor cursor = null;
			int nextCategory = -1;
			int nextModule = -1;
			try {
				// Sorting by category then module makes the first row the smallest category, and
				// within it the smallest module.
				String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
						+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
				cursor = context.getContentResolver().query(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,
						sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						nextCategory = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
						nextModule = cursor
								.getInt(cursor
										.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// update uploading status for next uploading category
			updateCurrentUploadingCategory(nextCategory, nextModule);
			// The category is flagged current before the online check, so offline it is still
			// recorded as current while the receivers are put in place.
			if (Utility.isOnline(context)) {
				if (nextCategory != -1 && nextModule != -1) {

					callFaceDownloadTask();
					// start uploading process
					startUploadingCategory(nextCategory, nextModule);
				} else {
					AppLogger.log(context, TAG + " unRegisterReceivers 1");
					// With online access but no row to run, battery and network listening is
					// stopped.
					unRegisterReceivers(context);
				}
			} else {
				// Offline, the status update for nextCategory is delegated to Utility and
				// receivers are registered.
				Utility.updateStausForNoInternet(context, nextCategory);
				AppLogger.log(context, TAG
						+ " onBackupNowButtonClicked called else block");
				registerReceivers(context.getApplicationContext());
			}

		} else {

			// A category is already current: nothing happens offline; online, module 3 restarts
			// that category directly, while any other module hands off to the upload service
			// through UtilityWorkManager.
			if (Utility.isOnline(context)) {
				AppLogger
						.log(context,
								TAG
										+ " :: called from onBackupNowButtonClicked else case");

				callFaceDownloadTask();
				// check for uploading module is selective or not
				int uploadingModule = Utility.getCurrentUploadingModule(context,currentUploadingCategory);
				if (uploadingModule== 3) {

					AppLogger.log(context,
							TAG + " current uploading Module ==  "
									+ uploadingModule
									+ " :: AND uploading category == "
									+ currentUploadingCategory);
					callFaceDownloadTask();
					// start uploading process
					startUploadingCategory(currentUploadingCategory, uploadingModule);

				} else {
					AppLogger.log(context,
							TAG
									+ " :: called from onBackupNowButtonClicked else case 1");
					UtilityWorkManager.startUploadServiceFromReceivers(context
									.getApplicationContext());

				}
			}
		}
	}

	/**
	 * Returns the category of the first row whose current flag is 1, or -1 when none is flagged,
	 * the cursor is null or the query throws; callers treat -1 as no upload running.
	 */
	public int getCurrentlyUploadingCategory() {
		Cursor cursor = null;
		int currentUploadingCategory = -1;
		try {
			String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
					+ "=" + String.valueOf(1);
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					currentUploadingCategory = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return currentUploadingCategory;
	}

	/**
	 * Dispatches by category: 0, 3, 4 and 5 each enqueue the same unique WorkManager job; 1, 2, 6
	 * and 7 run a processing handler synchronously on the calling thread; any other value only
	 * registers receivers, resets the cancel flag and clears notification flags.
	 */
	private void startUploadingCategory(int category, int module) {
		// listen for network and battery changes
		registerReceivers(context.getApplicationContext());

		// Clears the cancel-all flag before any upload work for the new category is started.
		FileUploadHandlerWorkManager.setCancelAllFlag(false);

		// clear all kinds of notification flags
		clearNotificationFlag();

		switch (category) {
		case 0:
			backupContacts(context.getApplicationContext());
			break;
		case 1:
			// check for selective backup is there for photos OR not
			// AND update UPLOADING STATUS
			if (module == 0) {
				// For module 0, a row of category 1 with a different module decides the path; with
				// none, info rows for category 1 with status 3 are reset to 0 before
				// backupPhotos(0) runs, and with one, backupPhotos(0) runs directly.
				int otherModule = checkForOtherModulesInCurrentCategory(1);

				if (otherModule == -1) {
					AppLogger.log(
							context.getApplicationContext(),
							TAG
									+ " other_module == "
									+ otherModule);

					ContentValues cv = new ContentValues();

					cv.put("uploadstatus", "0");

					// The category number is escaped as a string literal, e.g. category 1 gives
					// uploadfilemime='1' AND uploadstatus='3'.
					String whereClause = "uploadfilemime"
							+ "="
							+ DatabaseUtils.sqlEscapeString(String
									.valueOf(category))
							+ " AND "
							+ "uploadstatus"
							+ "="
							+ DatabaseUtils
									.sqlEscapeString("3");

					context.getContentResolver().update(
							CONTENT_URI_UPLOAD_INFO_TABLE, cv, whereClause,
							null);
					backupPhotos(module);

				} else {
					backupPhotos(module);

				}
			} else {
				backupPhotos(module);
			}

			break;
		case 2:
			// Unlike category 1, category 2 with only module 0 rows skips the processing handler
			// and goes straight to backupMedia_selective.
			if (module == 0) {
				int otherModule = checkForOtherModulesInCurrentCategory(2);

				if (otherModule == -1) {
					// only selected media is queued
					backupMedia_selective(category);
				} else {
					backupVideos(module);
				}

			} else {
				backupVideos(module);
			}

			break;
		case 3:
			backupCalendar(context.getApplicationContext());
			break;
		case 4:
			backupSMS(context.getApplicationContext());
			break;
		case 5:
			backupCalllogs(context.getApplicationContext());
			break;
		case 6:
			// check for selective backup only media case
			if (module == 0) {
				// Same rule as category 2: only module 0 rows send category 6 to
				// backupMedia_selective, otherwise backupMusic runs.
				int otherModule = checkForOtherModulesInCurrentCategory(6);

				if (otherModule == -1) {
					backupMedia_selective(category);
				} else {
					backupMusic(module);
				}

			} else {
				backupMusic(module);
			}
			break;
		case 7:
			// check for selective backup only media case
			if (module == 0) {
				// Same rule for category 7, with backupDocuments as the full pass.
				int otherModule = checkForOtherModulesInCurrentCategory(7);

				if (otherModule == -1) {
					backupMedia_selective(category);
				} else {
					backupDocuments(module);
				}

			} else {
				backupDocuments(module);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the four notification keys, applying after each removal; apply is asynchronous, so
	 * the removals may reach disk after this method returns.
	 */
	private void clearNotificationFlag() {
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// clear notification flags here
		if (settings.contains("notification_upgrade")) {
			editor.remove("notification_upgrade");
			editor.apply();
		}
		if (settings.contains("notification_cellular")) {
			editor.remove("notification_cellular");
			editor.apply();
		}
		if (settings.contains("notification_wifi")) {
			editor.remove("notification_wifi");
			editor.apply();
		}
		if (settings.contains("notification_low_battery")) {
			editor.remove("notification_low_battery");
			editor.apply();
		}
	}

	/**
	 * Enqueues a FileuploadWorkManager request as unique work under a fixed name with REPLACE, so
	 * any pending or running work under that name is cancelled and replaced; categories 0, 3, 4
	 * and 5 share this name, so at most one of them is queued at a time.
	 */
	private void backupContacts(Context context) {
		new Constraints.Builder().setRequiredNetworkType(
				NetworkType.CONNECTED).build();

		OneTimeWorkRequest dataFileUploaderWork = new OneTimeWorkRequest.Builder(
				FileuploadWorkManager.class)
				.addTag("uploadServiceWorkManagerTag").build();

		WorkManager.getInstance(context)
				.beginUniqueWork("idrive_uploadKeyCCSC",
						ExistingWorkPolicy.REPLACE, dataFileUploaderWork)
				.enqueue();
	}

	/**
	 * Same request, tag and unique work name as backupContacts.
	 */
	private void backupCalendar(Context context) {
		new Constraints.Builder().setRequiredNetworkType(
				NetworkType.CONNECTED).build();
		OneTimeWorkRequest dataFileUploaderWork = new OneTimeWorkRequest.Builder(
				FileuploadWorkManager.class)
				.addTag("uploadServiceWorkManagerTag").build();

		WorkManager.getInstance(context)
				.beginUniqueWork("idrive_uploadKeyCCSC",
						ExistingWorkPolicy.REPLACE, dataFileUploaderWork)
				.enqueue();
	}

	/**
	 * Same request, tag and unique work name as backupContacts.
	 */
	private void backupSMS(Context context) {
		new Constraints.Builder().setRequiredNetworkType(
				NetworkType.CONNECTED).build();
		OneTimeWorkRequest dataFileUploaderWork = new OneTimeWorkRequest.Builder(
				FileuploadWorkManager.class)
				.addTag("uploadServiceWorkManagerTag").build();

		WorkManager.getInstance(context)
				.beginUniqueWork("idrive_uploadKeyCCSC",
						ExistingWorkPolicy.REPLACE, dataFileUploaderWork)
				.enqueue();
	}

	/**
	 * Same request, tag and unique work name as backupContacts.
	 */
	private void backupCalllogs(Context context) {
		new Constraints.Builder().setRequiredNetworkType(
				NetworkType.CONNECTED).build();
		OneTimeWorkRequest dataFileUploaderWork = new OneTimeWorkRequest.Builder(
				FileuploadWorkManager.class)
				.addTag("uploadServiceWorkManagerTag").build();

		WorkManager.getInstance(context)
				.beginUniqueWork("idrive_uploadKeyCCSC",
						ExistingWorkPolicy.REPLACE, dataFileUploaderWork)
				.enqueue();
	}

	/**
	 * Runs the photo handler and reacts to its response: "no photos", "photos uptodate" and "error
	 * in serach call" end this pass. If status 3 info rows for category 1 remain, the category's
	 * non-zero-module rows are deleted and those files go through backupMedia_selective;
	 * otherwise, when online and the response is one of the first two, the category is removed and
	 * the next one starts.
	 */
	private void backupPhotos(int module) {
		PhotosProcessingHandler handler = new PhotosProcessingHandler(
				context.getApplicationContext());
		// Starts empty so that, if processPhotos throws, the value matches none of the responses
		// below and no follow-up step runs.
		String response = "";
		try {
			response = handler.processPhotos(module);

		} catch (Exception e) {
			AppLogger.log(context, TAG + " :: backupPhotos Exception == "
					+ Utility.getStackTrace(e));
			e.printStackTrace();
		} finally {
			handler.handleLoadersCleanup();
		}

		// schedule case update text here
		if (module == 3) {
			// The fixed English locale keeps month and AM/PM text in English whatever the device
			// language; the pattern gives abbreviated month, two-digit day, year, then 12-hour
			// time.
			Locale locale = new Locale("en");
			String timeStampPattern = "MMM dd, yyyy, hh:mm aa";
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeStampPattern,
					locale);
			String dateAndTime = dateFormat.format(new Date());

			if (response != null && response.equals("no photos")) {
				UtilityBackupAll
						.setScheduleCountPhotos(context.getResources()
								.getString(R.string.no_photos) + " ("
								+ dateAndTime + ")");

			} else if (response != null
					&& response.equals("photos uptodate")) {

				UtilityBackupAll.setScheduleCountPhotos(context.getResources()
						.getString(R.string.PHOTOS_All_UPTODATE) + " ("
						+ dateAndTime + ")");

			}
		}

		// handle selective backup case
		if (response != null
				&& (response.equals("no photos")
						|| response.equals("photos uptodate") || response
							.equals("error in serach call"))) {

			// Status 3 info rows for this category take precedence over finishing it, so the
			// category stays queued through its module 0 rows.
			if (checkSelectiveBackupFilesExist(1)) {
				removeModulesExceptSelective(1);
				backupMedia_selective(1);
			} else {
				// An "error in serach call" response while online neither removes the category nor
				// starts another; offline, any of the three responses only registers receivers.
				if (Utility.isOnline(context)) {
					AppLogger.log(context, TAG + " :: string result  = " + response);

					if (response != null
							&& (response.equals("no photos") || response
									.equals("photos uptodate"))) {

						AppLogger.log(context, TAG
								+ " :: backupPhotos removeCurrentAndProcessNext");
						// now remove current category
                        removeCurrentAndProcessNext();
                        // The special notification is cancelled after the queue has already moved
                        // on to the next category.
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange.cancelSpecialNotification(context);
                        }
                    }
                } else {
					registerReceivers(context.getApplicationContext());
				}
			}
		}

	}

	/**
	 * Category 2 counterpart of backupPhotos, keyed on "no videos" and "videos uptodate"; response
	 * starts empty so an exception leaves nothing to match.
	 */
	private void backupVideos(int module) {
		VideosProcessingHandler handler = new VideosProcessingHandler(context);
		String response = "";
		try {
			response = handler.processVideos(module);
		} catch (Exception e) {
			AppLogger.log(context, TAG + " :: backupVideos Exception == "
					+ Utility.getStackTrace(e));
			e.printStackTrace();
		} finally {
			handler.handleLoadersCleanup();
		}

		// schedule case update text here
		if (module == 3) {
			Locale locale = new Locale("en");
			String timeStampPattern = "MMM dd, yyyy, hh:mm aa";
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeStampPattern,
					locale);
			String dateAndTime = dateFormat.format(new Date());

			// Schedule text is written only for module 3, with the same English timestamp as the
			// photo path.
			if (response.equals("no videos")) {
				UtilityBackupAll
						.setScheduleCountVideos(context.getResources()
								.getString(R.string.NOVIDEO_TOUPLOAD) + " ("
								+ dateAndTime + ")");

			} else if (response.equals("videos uptodate")) {

				UtilityBackupAll.setScheduleCountVideos(context.getResources()
						.getString(R.string.VIDEO_All_UPTODATE) + " ("
						+ dateAndTime + ")");

			}
		}

		// handle selective backup case
		if (response.equals("no videos")
				|| response.equals("videos uptodate")
				|| response.equals("error in serach call")) {

			// Same precedence as for photos: remaining status 3 info rows for category 2 keep the
			// category alive through backupMedia_selective.
			if (checkSelectiveBackupFilesExist(2)) {
				removeModulesExceptSelective(2);
				backupMedia_selective(2);
			} else {
				if (Utility.isOnline(context)) {
					AppLogger.log(context, TAG + " :: string result  = " + response);
					if (response.equals("no videos")
							|| response.equals("videos uptodate")) {

						AppLogger.log(context, TAG
								+ " :: backupVideos removeCurrentAndProcessNext");
						// now remove current category
                        removeCurrentAndProcessNext();
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange.cancelSpecialNotification(context);
                        }
                    }
                } else {
					registerReceivers(context.getApplicationContext());
				}
			}
		}

	}

	/**
	 * Category 6 counterpart of backupPhotos; processMusic takes no module, so the module only
	 * controls whether the schedule text is updated.
	 */
	private void backupMusic(int module) {
		MusicProcessingHandler handler = new MusicProcessingHandler(context);
		String response = "";
		try {
			response = handler.processMusic();

		} catch (Exception e) {
			AppLogger.log(context, TAG + " :: backupMusic Exception == "
					+ Utility.getStackTrace(e));
			e.printStackTrace();
		} finally {
			handler.handleLoadersCleanup();
		}

		// schedule case update text here
		if (module == 3) {
			Locale locale = new Locale("en");
			String timeStampPattern = "MMM dd, yyyy, hh:mm aa";
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeStampPattern,
					locale);
			String dateAndTime = dateFormat.format(new Date());
			if (response.equals("no music")) {
				UtilityBackupAll
						.setScheduleMusicCount(context.getResources()
								.getString(R.string.NOMUSIC_TOUPLOAD) + " ("
								+ dateAndTime + ")");
			} else if (response.equals("music uptodate")) {
				UtilityBackupAll.setScheduleMusicCount(context.getResources()
						.getString(R.string.MUSIC_UPTODATE) + " ("
						+ dateAndTime + ")");
			}
		}
		// handle selective backup case
		if (response.equals("no music")
				|| response.equals("music uptodate")
				|| response.equals("error in serach call")) {

			// Remaining status 3 info rows for category 6 divert to backupMedia_selective instead
			// of finishing the category.
			if (checkSelectiveBackupFilesExist(6)) {
				removeModulesExceptSelective(6);
				backupMedia_selective(6);
			} else {
				if (Utility.isOnline(context)) {
					if (response.equals("no music")
							|| response.equals("music uptodate")) {

						AppLogger.log(context, TAG
								+ " :: backupMusic removeCurrentAndProcessNext");
						// now remove current category
                        removeCurrentAndProcessNext();
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange.cancelSpecialNotification(context);
                        }
                    }
                } else {
					registerReceivers(context.getApplicationContext());
				}
			}
		}
	}

	/**
	 * Category 7 counterpart of backupPhotos; only "files uptodate" updates the schedule text,
	 * while "no files" leaves it unchanged but still finishes the category.
	 */
	private void backupDocuments(int module) {
		DocumentsProcessingHandler handler = new DocumentsProcessingHandler(
				context);
		String response = "";
		try {
			response = handler.processDocuments();

		} catch (Exception e) {
			AppLogger.log(context, TAG + " :: backupDocuments Exception == "
					+ Utility.getStackTrace(e));
			e.printStackTrace();
		} finally {
			handler.handleLoadersCleanup();
		}

		// schedule case update text here
		if (module == 3) {
			Locale locale = new Locale("en");
			String timeStampPattern = "MMM dd, yyyy, hh:mm aa";
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeStampPattern,
					locale);
			String dateAndTime = dateFormat.format(new Date());

			if (response.equals("files uptodate")) {

				UtilityBackupAll.setScheduleOtherfileCount(context
						.getResources().getString(R.string.OTHERFILES_UPTODATE)
						+ " (" + dateAndTime + ")");

			}
		}
		// handle selective backup case
		if (response.equals("no files")
				|| response.equals("files uptodate")
				|| response.equals("error in serach call")) {

			// Remaining status 3 info rows for category 7 divert to backupMedia_selective instead
			// of finishing the category.
			if (checkSelectiveBackupFilesExist(7)) {
				removeModulesExceptSelective(7);
				backupMedia_selective(7);
			} else {
				if (Utility.isOnline(context)) {

					if (response.equals("no files")
							|| response.equals("files uptodate")) {
						AppLogger
								.log(context, TAG
										+ " :: backupDocuments removeCurrentAndProcessNext");
						// now remove current category
                        removeCurrentAndProcessNext();
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange.cancelSpecialNotification(context);
                        }
                    }
                } else {
					registerReceivers(context.getApplicationContext());
				}
			}
		}

	}

	// special case for selective Media backup case
	private void backupMedia_selective(int category) {
		// Sets status 2 on the current-flagged rows of this category, resets its status 3 info
		// rows to 0, then starts the upload service; the category row is not removed here.
		updateStausForUploading(category);
		ContentValues cv = new ContentValues();

		cv.put("uploadstatus", "0");

		String whereClause = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(category))
				+ " AND " + "uploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("3");

		context.getContentResolver()
				.update(CONTENT_URI_UPLOAD_INFO_TABLE, cv, whereClause, null);


		// start upload service
		UtilityWorkManager
				.startUploadService(context.getApplicationContext());
	}

	/**
	 * Reads the current row's category and module, drops that category from the dashboard's static
	 * collection, deletes the row and moves on; with no current row, or a read failure, it only
	 * unregisters receivers.
	 */
	public void removeCurrentAndProcessNext() {
		int currentCategory = -1;
		int currentModule = -1;
		Cursor cursor = null;
		try {
			String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
					+ " = 1";
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					currentCategory = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
					currentModule = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));

					// clear category stack
					if (DashboardActivityNew.set_uploadCategories != null
                            && DashboardActivityNew.set_uploadCategories
									.contains(currentCategory)) {
						// The dashboard's static collection is updated alongside the table, so any
						// change to how categories leave the queue must cover both.
						DashboardActivityNew.set_uploadCategories
								.remove(currentCategory);


					}

				}
			}

		} catch (Exception e) {
			// on any failure the next category is not processed
			currentModule = -1;
			AppLogger.log(context, TAG + ":removeCurrentAndProcessNext exception "
					+ Utility.getStackTrace(e));
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (currentCategory != -1 && currentModule != -1) {

			AppLogger.log(context, TAG + ":removeCurrentAndProcessNext  category =  "
					+ currentCategory
					+ " module = "
					+ currentModule);

			// remove current category from TABLE
			String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
					+ " = 1"
					+ " AND "
					+ Constants.UPLOAD_CATEGORY_COL_NAME
					+ " = "
					+ currentCategory;

			// Flagging in this class sets the current flag by category alone, so every flagged
			// module row of the category is deleted together here, not only the row that was read.
			context.getContentResolver().delete(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, selection, null);

			AppLogger.log(context, TAG
					+ ":deleted current uploading category = "
					+ currentCategory);

			processNextCategory(currentCategory, currentModule);

		} else {
			unRegisterReceivers(context.getApplicationContext());
		}
	}

	/**
	 * Chooses the smallest remaining key at or above the finished category, wrapping to the
	 * smallest key. Example: finished 2 with keys {0, 6, 7} gives tailSet {6, 7}, so 6; finished 7
	 * with keys {0, 1} gives an empty tailSet, so 0.
	 */
	private void processNextCategory(int category, int module) {
		HashMap<Integer, ArrayList<Integer>> hasMapCategoryModule = getUploadingCategoriesMap();

		AppLogger.log(context, TAG + ":processNextCategory  category =  "
				+ hasMapCategoryModule
				+ " module = "
				+ module);

		int nextClosest = -1;
		// get next closest upload category
		SortedSet<Integer> keySet = new TreeSet<>(hasMapCategoryModule.keySet());
		if (!keySet.isEmpty()) {
			SortedSet<Integer> set = keySet.tailSet(category);

			if (!set.isEmpty()) {
				nextClosest = set.first();
			} else {
				nextClosest = keySet.first();
			}
		}

		if (nextClosest != -1) {
			AppLogger.log(context, TAG
					+ ":processNextCategory  next_category = "
					+ nextClosest);

			ArrayList<Integer> arrayList = hasMapCategoryModule
					.get(nextClosest);
			// Modules were added in ascending order by the sorted query, so index 0 is the
			// smallest module; a key exists only after a module was added, so the list has at
			// least one element.
			int moduleNext = arrayList.get(0);
			// update next to uploading category
			updateCurrentUploadingCategory(nextClosest, moduleNext);
			// Offline, the next category stays flagged current and only the receivers are
			// registered.
			if (Utility.isOnline(context)) {

				startUploadingCategory(nextClosest, moduleNext);
			} else {
				registerReceivers(context.getApplicationContext());
			}
		} else {
			// unregister battery and network receivers
			AppLogger.log(context, TAG + " unRegisterReceivers 2");
			unRegisterReceivers(context);
			AppLogger.log(context,
					TAG + ":processNextCategory :: next_category  = -1");
		}
	}

	/**
	 * Returns the queued upload categories mapped to their modules.
	 * 
	 */
	public HashMap<Integer, ArrayList<Integer>> getUploadingCategoriesMap() {
		// Builds category to module list from every row, ascending by category then module;
		// repeated module values are kept. Example: rows (1,0), (1,3), (2,0) give {1:[0,3],
		// 2:[0]}. An empty table or failed query returns an empty map, not null.
		HashMap<Integer, ArrayList<Integer>> hasMapCategoryModule = new HashMap<>();
		Cursor cursor = null;

		try {
			String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
					+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,
					sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The do-while runs at least once, which is valid because count > 0 guarantees a
				// first row.
				do {
					Integer category = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
					Integer module = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
					if (!hasMapCategoryModule.containsKey(category)) {
						ArrayList<Integer> modulesarray = new ArrayList<>();
						modulesarray.add(module);
						hasMapCategoryModule.put(category, modulesarray);

					} else {
						ArrayList<Integer> modulesarray = hasMapCategoryModule
								.get(category);
						modulesarray.add(module);
						hasMapCategoryModule.put(category, modulesarray);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hasMapCategoryModule;
	}

	/**
	 * Returns the module of some row of this category whose module is not 0, or -1 when every row
	 * uses 0, none exist or the query fails. Example: rows (2,0), (2,3) give 3; row (2,0) alone
	 * gives -1.
	 */
	private int checkForOtherModulesInCurrentCategory(int category) {
		Cursor cursor = null;
		int other_module = -1;
		try {
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " <> ?";
			String[] selectionArgs = new String[] { String.valueOf(category),
					String.valueOf(0) };
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection,
					selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					other_module = cursor
							.getInt(cursor
									.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return other_module;

	}

	/**
	 * True when the info table holds at least one row with uploadfilemime equal to the category
	 * and uploadstatus 3; both are passed as string arguments.
	 */
	private boolean checkSelectiveBackupFilesExist(int category) {
		boolean isExist = false;
		Cursor cursor = null;
		try {
			String selection = "uploadfilemime = ? AND uploadstatus = ?";
			String[] selectionArgs = new String[] { String.valueOf(category),
					String.valueOf(3) };
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_INFO_TABLE, null, selection,
					selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					isExist = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * Deletes this category's rows whose module is not 0, keeping module 0 rows; any exception is
	 * printed and swallowed.
	 */
	private void removeModulesExceptSelective(int category) {
		// clear rows not having selective backup module
		try {
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " <> ?";
			String[] selectionArgs = new String[] { String.valueOf(category),
					String.valueOf(0) };
			context.getContentResolver().delete(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, selection, selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * mark category as currently uploading
	 * 
	 * @param category
	 * 
	 */
	private void updateCurrentUploadingCategory(int category, int module) {
		// Flags every row of the category as current; categories 0, 3, 4 and 5 also get upload
		// status 1. The int is inlined into the clause, e.g. category 6 gives a selection equal to
		// 6 on the name column.
		String selection = Constants.UPLOAD_CATEGORY_COL_NAME
				+ " = "
				+ category;
		ContentValues cvUpdate = new ContentValues();
		cvUpdate.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 1);
		if (category == 0
				|| category == 3
				|| category == 4
				|| category == 5) {
			cvUpdate.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
			AppLogger.log(context, TAG
					+ " updateCurrentUploadingCategory  category :: "
					+ category + " module :: " + module);

		}
		context.getContentResolver().update(
				CONTENT_URI_UPLOAD_CATEGORY_TABLE, cvUpdate, selection, null);

	}

	/**
	 * mark category as currently uploading and reset its upload status
	 * 
	 * @param category
	 * 
	 */
	private void updateCurrentUploadingCategoryLowBatteryNoInternetCase(
			int category, int module) {
		// Unlike updateCurrentUploadingCategory, status 1 is set for every category, replacing the
		// status 4 or 5 the resume queries selected on, so a second resume call no longer finds
		// the row.
		String selection = Constants.UPLOAD_CATEGORY_COL_NAME
				+ " = "
				+ category;
		ContentValues cvUpdate = new ContentValues();
		cvUpdate.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 1);
		cvUpdate.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);

		context.getContentResolver().update(
				CONTENT_URI_UPLOAD_CATEGORY_TABLE, cvUpdate, selection, null);
	}

	/**
	 * Same flow as onBackupNowButtonClicked, except a running category restarts directly only when
	 * its module is 4 (3 there), and the idle branch writes no log entries.
	 */
	public void onChargeUploadSettingsCheck() {
		int currentUploadingCategory = getCurrentlyUploadingCategory();
		// case when no upload running
		if (currentUploadingCategory == -1) {

			Cursor cursor = null;
			int nextCategory = -1;
			int nextModule = -1;
			try {
				String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
						+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
				cursor = context.getContentResolver().query(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,
						sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						nextCategory = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
						nextModule = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// update uploading status for next uploading category
			updateCurrentUploadingCategory(nextCategory, nextModule);
			if (Utility.isOnline(context)) {
				if (nextCategory != -1 && nextModule != -1) {
					callFaceDownloadTask();
					// start uploading process
					startUploadingCategory(nextCategory, nextModule);
				} else {
					unRegisterReceivers(context);
				}
			} else {
				Utility.updateStausForNoInternet(context, nextCategory);
				registerReceivers(context.getApplicationContext());
			}

		} else {

			if (Utility.isOnline(context)) {
				AppLogger.log(context,
						TAG + " :: called from onChargeUploadSettingsCheck else case");

				callFaceDownloadTask();

				int uploadingModule = Utility.getCurrentUploadingModule(context,
						currentUploadingCategory);
				if (uploadingModule == 4) {
					callFaceDownloadTask();
					// start uploading process
					startUploadingCategory(currentUploadingCategory, uploadingModule);

				} else {
					AppLogger.log(context,
							TAG + " :: called from onChargeUploadSettingsCheck else case 1");

					UtilityWorkManager.startUploadServiceFromReceivers(context
							.getApplicationContext());

				}
			}
		}

	}

	/**
	 * resume the category whose upload stopped for no internet
	 * 
	 */
	public void uploadUnprocessedCategoriesWhenNoInternet() {
		// Picks the lowest category/module row with upload status 4, flags its category current
		// with status 1, and starts it without an online check here. A non-empty table with no
		// status 4 row only unregisters receivers.
		if (isExistToUploadCategories(context)) {
			Cursor cursor = null;
			int nextCategory = -1;
			int nextModule = -1;
			try {
				String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
						+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;

				String selection = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS
						+ "=" + String.valueOf(4);
				cursor = context.getContentResolver().query(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection,
						null, sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						nextCategory = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
						nextModule = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
						// The update runs while the cursor is still open, before finally closes
						// it.
						updateCurrentUploadingCategoryLowBatteryNoInternetCase(
								nextCategory, nextModule);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (nextCategory != -1 && nextModule != -1) {

				AppLogger.log(context, TAG
						+ " startUploadingCategory no internet");
				// start uploading process
				startUploadingCategory(nextCategory, nextModule);
			} else {
				AppLogger.log(context, TAG + " unRegisterReceivers 4");
				unRegisterReceivers(context);
			}
		}

	}

	/**
	 * resume the category whose upload stopped for low battery
	 * 
	 */
	public void uploadUnprocessedCategoriesWhenLowBattery() {
		// Same flow as the no-internet resume but selecting upload status 5.
		if (isExistToUploadCategories(context)) {
			AppLogger.log(context,
					TAG + " :uploadUnprocessedCategoriesWhenLowBattery called");
			Cursor cursor = null;
			int nextCategory = -1;
			int nextModule = -1;
			try {
				String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
						+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;

				String selection = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS
						+ "=" + String.valueOf(5);
				cursor = context.getContentResolver().query(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection,
						null, sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						nextCategory = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
						nextModule = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));

						updateCurrentUploadingCategoryLowBatteryNoInternetCase(
								nextCategory, nextModule);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (nextCategory != -1 && nextModule != -1) {
				AppLogger.log(context,
						TAG + " startUploadingCategory no battery");

				// start uploading process
				startUploadingCategory(nextCategory, nextModule);
			} else {
				AppLogger.log(context, TAG + " unRegisterReceivers 5");
				unRegisterReceivers(context);
			}
		}

	}

	/**
	 * True when the category table has any row; the moveToFirst result is not used and the sort
	 * order does not change the answer.
	 */
	private boolean isExistToUploadCategories(Context context) {
		boolean isExist = false;
		Cursor cursor = null;
		try {
			String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
					+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,
					sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				isExist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	// utility function for checking Staus CANCELED for category
	private boolean isStausCanceled(int category) {
		// Matches rows of this category whose current-upload column, not the status column, holds
		// 3.
		boolean canceled = false;
		Cursor cursor = null;
		try {
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(category),
					String.valueOf(3) };
			cursor = context.getContentResolver().query(
					CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection,
					selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				canceled = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return canceled;
	}

	private void updateStausForUploading(int category) {
		// Sets upload status 2 only on rows of the category whose current flag is 1; if the
		// category is not flagged current nothing is updated.
		String selection = Constants.UPLOAD_CATEGORY_COL_NAME
				+ " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
				+ " = ?";
		String[] selectionArgs = new String[] { String.valueOf(category),
				String.valueOf(1) };

		ContentValues cvUpdate_categoryTable = new ContentValues();
		cvUpdate_categoryTable.put(
				Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
				2);

		context.getContentResolver().update(
				CONTENT_URI_UPLOAD_CATEGORY_TABLE, cvUpdate_categoryTable,
				selection, selectionArgs);
	}

	/**
	 * Posting to the main looper means the task is created and executed on the main thread
	 * whatever thread calls this, and this method returns at once. The task starts only when the
	 * per-user "people" preference is true, which is the default when unset; THREAD_POOL_EXECUTOR
	 * keeps it from waiting behind serial AsyncTasks.
	 */
	private void callFaceDownloadTask() {
		// people download handler
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences sharedPref = context
							.getSharedPreferences(Utility
									.getPreferenceNameWithUsername(context),
									Context.MODE_PRIVATE);
					boolean peopleAccess = sharedPref.getBoolean("people", true);

					if (peopleAccess) {


						new FaceDownloadTask(context.getApplicationContext())
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);

					}

				} catch (Exception e) {
					AppLogger.log(context, TAG
							+ " :: callFaceDownloadTask Exception = "
							+ Utility.getStackTrace(e));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * On API 23 and above, each job-based receiver is registered only if it reports itself
	 * unregistered, so repeated calls add no duplicates; below that, BatteryChangeService is
	 * started unless already running.
	 */
	private void registerReceivers(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// handling network case

			NetworkChangeBroadcastReceiverForNougatAndAbove networkBroadCastReceiverJobService = new NetworkChangeBroadcastReceiverForNougatAndAbove();
			boolean isNetworkReceiverServiceRegistered = networkBroadCastReceiverJobService
					.isRegistered(context);
			if (!isNetworkReceiverServiceRegistered) {
				networkBroadCastReceiverJobService.registerJob(context);
			}

			// handling battery charge and Uncharge case

			BatteryChangeBroadcastReceiverForNougatAndAbove batteryBroadCastReceiverJobService = new BatteryChangeBroadcastReceiverForNougatAndAbove();
			boolean isBatterReceiverServiceRegistered = batteryBroadCastReceiverJobService
					.isRegistered(context);
			if (!isBatterReceiverServiceRegistered) {

				batteryBroadCastReceiverJobService.registerJob(context);
			}
		} else {

			Intent finalServiceIntent = new Intent(context,
					BatteryChangeService.class);
			// register battery and charge changes
			if (!Utility
					.isMyServiceRunning(context,
							"com.dordero.android.jobIntentService.BatteryChangeService")) {
				context.startService(finalServiceIntent);

			}
		}
	}

	/**
	 * Cancels the two jobs by fixed id, each only when its receiver reports registered and
	 * JobScheduler is available; a job registered under any other id is not cancelled here. Below
	 * API 23 it stops BatteryChangeService if running.
	 */
	private void unRegisterReceivers(Context context) {
		// unregister battery and network services

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// clear network service Receiver
			JobScheduler jobScheduler = (JobScheduler) context
					.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			NetworkChangeBroadcastReceiverForNougatAndAbove netJobService = new NetworkChangeBroadcastReceiverForNougatAndAbove();
			boolean isNetJobServiceRegistered = netJobService
					.isRegistered(context);
			if (isNetJobServiceRegistered && jobScheduler != null) {
				// unregister
				jobScheduler
						.cancel(11111000);
			}

			// clear battery service Receiver
			BatteryChangeBroadcastReceiverForNougatAndAbove battJobService = new BatteryChangeBroadcastReceiverForNougatAndAbove();
			boolean isBattJobServiceRegistered = battJobService
					.isRegistered(context);
			if (isBattJobServiceRegistered && jobScheduler != null) {
				// unregister
				jobScheduler
						.cancel(1111100000);
			}
		} else {
			Intent finalServiceIntent = new Intent(context,
					BatteryChangeService.class);
			// stop listening for battery and charge changes
			if (Utility
					.isMyServiceRunning(context,
							"com.dordero.android.jobIntentService.BatteryChangeService")) {
				context.stopService(finalServiceIntent);

			}

		}

	}

	/**
	 * Restarts from the lowest category/module row without flagging it current and without an
	 * online check; startUploadingCategory registers the receivers itself.
	 */
	public void addFilesToDBWhenAppKilled() {
		if (isExistToUploadCategories(context)) {
			AppLogger.log(context, TAG + " :addFilesToDBWhenAppKilled called");
			Cursor cursor = null;
			int nextCategory = -1;
			int nextModule = -1;
			try {
				String sortOrder = Constants.UPLOAD_CATEGORY_COL_NAME + ","
						+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
				cursor = context.getContentResolver().query(
						CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,
						sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						nextCategory = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
						nextModule = cursor.getInt(cursor
								.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (nextCategory != -1 && nextModule != -1) {
				AppLogger.log(context,
						TAG + " addFilesToDBWhenAppKilled if block ");

				// start uploading process
				startUploadingCategory(nextCategory, nextModule);
			} else {
				AppLogger.log(context, TAG + " unRegisterReceivers 4");
				unRegisterReceivers(context);
			}
		}

	}
}
