/*
 * Scans the device's video list and queues each video that is neither on the server nor already
 * tracked locally into the upload-info table, through the app's content provider. processVideos
 * picks one of two scan paths: an older-account path that compares content checksums against an
 * MD5-tree result, and a new-account path that compares against a search-files result, using the
 * file size in place of a checksum. New rows are gathered in batches of 20, and each batch is
 * bulk-inserted, then the upload service is started and a notification or broadcast is sent. A
 * content observer on the upload-category table runs on a private HandlerThread and recomputes the
 * volatile cancel flag, which the scan loops check before every row. The observer is unregistered
 * and the thread stopped only in handleLoadersCleanup.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.apicalls.MD5TreeAPIClass;
import com.dordero.android.idriveonline.apicalls.SearchFilesAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Also a loader listener, so that a finished loader can set the same cancel flag that the observer
 * sets.
 */
public class VideosProcessingHandler implements Loader.OnLoadCompleteListener<Cursor> {

	/**
	 * Also used as the name of the HandlerThread that delivers observer callbacks.
	 */
	private String TAG = VideosProcessingHandler.class.getSimpleName();
	private Context context;
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Read once in the constructor, so a later change to the "dedup" preference is not seen by
	 * this instance; "yes" leaves the device-name prefix off upload destinations.
	 */
	private String isDedup = null;
	private String deviceName = null;
	private boolean isFirstTimeServiceCalling = true;
	private SearchFilesAPIClass searchFilesAPIClass = null;
	private MD5TreeAPIClass md5TreeAPIClass = null;
	private HandlerThread mHandlerThread = null;
	/**
	 * Written from the observer's HandlerThread and from onLoadComplete but read by the thread
	 * running processVideos, so volatile makes each write visible to the loop's per-row check.
	 */
	private volatile boolean isVideosCanclled = false;
	private MyObserver myObserver = null;
	private IDriveNotificationHelper iDriveNotificationHelper = null;
	/**
	 * Refreshed before every row and again before the final flush, so a long scan reacts when the
	 * battery state changes.
	 */
	private boolean isBatteryLow = false;

	/**
	 * Creates both API helpers and starts the observer thread; the instance listens to the
	 * category table as soon as it is built.
	 */
	public VideosProcessingHandler(Context context) {
		super();
		this.context = context;
		settings = context.getSharedPreferences("IDrivePrefFile", 0);
		editor = settings.edit();
		isDedup = settings.getString("dedup", "no");
		deviceName = Utility.getdeviceModel_deviceId(context);
		searchFilesAPIClass = new SearchFilesAPIClass(context);
		md5TreeAPIClass = new MD5TreeAPIClass(context);
		iDriveNotificationHelper = IDriveNotificationHelper.getInstance();
		// The thread must be started before getLooper, because a HandlerThread that has not
		// started yet returns a null looper.
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
		// The true argument makes changes to URIs below the category table also trigger the
		// observer.
		context.getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
				true, myObserver);
	}

	/**
	 * After this call the cancel flag is no longer updated from category-table changes; the
	 * Handler's looper is gone, so the instance should not be used for further scans.
	 */
	public void handleLoadersCleanup() {
		if (myObserver != null) {
			context.getContentResolver().unregisterContentObserver(myObserver);
		}
		mHandlerThread.quit();
	}

	/**
	 * Both paths return one of "no videos", "error in serach call", "cancelled", "videos uptodate"
	 * or "success"; the caller has to match these exact strings.
	 */
	String processVideos(int accountType) {
		if (Utility.isAccountCreatedNewely(context)) {
			return processVideos_newUsers(accountType);
		} else {
			return processVideos_oldUsers(accountType);
		}
	}

	/**
	 * Compares each video with the server through real checksums: a cached local MD5, or one
	 * computed with GetMd5FromThumbnail, checked against a map built from the MD5 table after the
	 * MD5-tree call.
	 */
	private String processVideos_oldUsers(int accountType) {
		String result = "";
		int videosBucketNameColumn, videosPathColumn, videosIdColumn, latitudecolumn, longitudecolumn;
		int videosDatetakencolumn;
		boolean insertedSuccessfully = false;

		String sourcePath = null, sourceFolder = null;
		String destPath = null, uploadDestPath = null;
		// This path always puts the device name in the local destination folder, whatever the
		// dedup setting.
		String pathWithDeviceName = "/" + deviceName + "/Videos";
		int numRowsInserted = 0, totalRecords = 0;
		int videoOrnt;
		String videoSize;
		// Batch buffer: numRowsInserted is the next free slot, and the array is replaced with a
		// new one after each flush of 20.
		ContentValues[] contentValues = new ContentValues[20];
		Cursor crsr = null;
		String fileName = null, videoFolder = null;
		ContentValues downloads = new ContentValues();
		String videoId = null;
		String videoDate = null;
		double latitude;
		double longitude;
		String videoLocation;

		HashMapEntitiy oHashMapEntitiy = null;
		String filechecksum = "";
		int currentCount = 0;

		// Marks the current category-2 row as status 1, unless a category-2 row from module 0 is
		// already at status 2.
		if (!checkUploadStatusForSelective(2)) {
			updateStausForChecking(2);
		}

		try {
			crsr = UtilityBackupAll.getCursorForVideos(context);

			// An empty or null video cursor returns "no videos" before any network call is made.
			if (crsr != null && crsr.getCount() > 0 && crsr.moveToFirst()) {

				// The call runs on its own thread but is joined at once, so this method blocks
				// until it finishes; a cancel arriving meanwhile reaches the helper through
				// setCancelled.
				Thread downThread = new Thread(new Runnable() {
					public void run() {
						md5TreeAPIClass.callMD5TreeAPI(2);
					}
				});

				downThread.start();

				downThread.join();
				// Any result other than "SUCCESS" (compared without case) leads to the later else
				// branch, which returns the error string and queues nothing.
				if (!md5TreeAPIClass.getApiResult().equalsIgnoreCase("SUCCESS")) {
					result = "error in serach call";
				} else {
					result = "success";
				}

				// Checked again after the blocking network call, so that a cancel raised during it
				// stops the scan before the map is built.
				if (isVideosCanclled)
					return "cancelled";
				if (result.equals("success")) {
					// Builds a fresh lookup from the local MD5 table: checksum-to-path pairs, and
					// for each common path the list of checksums under it; paths are lowercased to
					// match the lowercased lookups below.
					oHashMapEntitiy = new HashMapEntitiy();
					Cursor cursor = null;
					try {
						cursor = Utility.get_filepath_checksumMD5table(context);
						// If the table is empty, or a row throws, the scan still runs with
						// whatever the map holds so far.
						if (cursor != null && cursor.getCount() > 0) {
							oHashMapEntitiy.clearmd5CheckBackupALL();
							oHashMapEntitiy.clearMd5ChecklistForCommonPath();
							cursor.moveToFirst();
							do {
								String md5path = cursor
										.getString(cursor.getColumnIndex("md5filepath"))
										.toLowerCase();
								String md5filepathCommon = cursor
										.getString(cursor
												.getColumnIndex("md5filecommonpath")).toLowerCase();
								String md5checksum = cursor.getString(cursor
										.getColumnIndex("md5filechecksum"));
								oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, md5path);
								// Appends to any existing list, e.g. two rows under common path
								// "/a" with checksums c1 and c2 end up as "/a" → [c1, c2].
								if (oHashMapEntitiy
										.conatainsCommonpath(md5filepathCommon)) {
									ArrayList<String> checksum_withSamepath = oHashMapEntitiy
											.getMd5ChecklistForCommonPath(md5filepathCommon);
									checksum_withSamepath.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(
											md5filepathCommon, checksum_withSamepath);
								} else {
									ArrayList<String> checksum_withSamepath = new ArrayList<String>();
									checksum_withSamepath.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(
											md5filepathCommon, checksum_withSamepath);
								}
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null)
							cursor.close();
					}

					// Column indexes are resolved once and reused for every row of the cursor.
					videosBucketNameColumn = crsr
							.getColumnIndex("bucket_display_name");
					videosPathColumn = crsr.getColumnIndex("_data");
					videosIdColumn = crsr.getColumnIndex("_id");
					videosDatetakencolumn = crsr.getColumnIndex("datetaken");
					latitudecolumn = crsr.getColumnIndex("latitude");
					longitudecolumn = crsr.getColumnIndex("longitude");

					videoOrnt = 0;
					// True until the first batch is flushed or a cancel is seen; it gates the
					// one-time work (module_insertion=false, status 2, resetting status-3 rows),
					// so that work runs at most once per scan.
					insertedSuccessfully = true;
					do {
						isBatteryLow = Utility.isBatteryLow(context);
						// On cancel or logout the loop stops; rows still in the buffer go to the
						// final block, which inserts them only when not cancelled and logged in.
						if (isVideosCanclled || Utility.getLogout()) {
							if (insertedSuccessfully) {
								editor.putBoolean("module_insertion", false);
								editor.commit();
								result = "cancelled";
								insertedSuccessfully = false;
							}
							break;
						}

						try {
							videoFolder = crsr.getString(videosBucketNameColumn);
							sourcePath = crsr.getString(videosPathColumn);
							videoId = crsr.getString(videosIdColumn);
							videoDate = crsr.getString(videosDatetakencolumn);
							latitude = crsr.getDouble(latitudecolumn);
							longitude = crsr.getDouble(longitudecolumn);
							// The file URI built from the media path is what rotationForImage
							// receives.
							Uri imageUri = Uri.fromFile(new File(sourcePath));
							fileName = sourcePath.substring(sourcePath
									.lastIndexOf("/") + 1);
							videoSize = Utility.getFileSize(sourcePath);
							videoOrnt = Utility.rotationForImage(context, imageUri);
							// pathWithDeviceName never ends in "/" here, so e.g. device "devA" and
							// bucket "Camera" give destPath "/devA/Videos/Camera".
							if (!pathWithDeviceName.endsWith("/")) {
								destPath = pathWithDeviceName + "/" + videoFolder;
							} else {
								destPath = pathWithDeviceName + videoFolder;
							}
							// Parent folder of the file, e.g. "/storage/emulated/0/DCIM/a.mp4"
							// gives "/storage/emulated/0/DCIM".
							sourceFolder = sourcePath.substring(0,
									sourcePath.lastIndexOf("/"));
							// For a path holding either download-folder marker and "Videos", the
							// destination is taken from "Videos" onward:
							// ".../<marker>/Videos/trip/a.mp4" becomes "/Videos/trip"; other paths
							// use the parent folder.
							if (sourcePath.contains("IDrive_download")
									|| sourcePath.contains("IBackup_download")) {
								if (sourcePath.contains("Videos")) {
									uploadDestPath = "/"
											+ sourcePath.substring(sourcePath
													.indexOf("Videos"));
									uploadDestPath = uploadDestPath.substring(0,
											uploadDestPath.lastIndexOf("/"));
								} else {
									uploadDestPath = sourceFolder;
								}
							} else {
								uploadDestPath = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
							}
							// Any dedup value other than "yes" prefixes the device name, e.g.
							// "/Videos/trip" becomes "/devA/Videos/trip".
							if (!isDedup.equalsIgnoreCase("yes")) {
								uploadDestPath = "/" + deviceName + uploadDestPath;
							}
							// Reset for each row so that a checksum from the previous video cannot
							// be carried over.
							filechecksum = "";
							String fileNameLower = fileName.toLowerCase();
							String destPathlower = destPath.toLowerCase();
							// The local MD5 cache is keyed by the destination path and file name
							// with their case kept; a miss computes the MD5 and stores it, so
							// later scans reuse it.
							if (UtilityBackupAll.isMd5ContainsInLocalMd5(destPath
									+ "/" + fileName)) {
								filechecksum = UtilityBackupAll.getLocalMd5().get(
										destPath + "/" + fileName);
								// An empty checksum falls back to the file name, so the existence
								// checks below still compare against a non-empty value.
								if (filechecksum.equals(""))
									filechecksum = fileName;
							} else {
								filechecksum = GetMd5FromThumbnail.getMD5(context,
										sourcePath,
										videoId,
										Utility.getMimeTypeFromExtension(sourcePath));
								if (filechecksum.equals(""))
									filechecksum = fileName;
								UtilityBackupAll.AddItemToLocalMd5(destPath + "/"
										+ fileName, filechecksum);
							}
							// A video is queued only when all three checks fail: no server match
							// by path/checksum, no upload-info row with the same name (any case)
							// and exact path, and no file-info row for the folder and name.
							if (!doesFileExists(oHashMapEntitiy, destPathlower,
									fileNameLower, filechecksum, sourcePath)
									&& !doesFileExistsInUploadTable(
											fileNameLower.toLowerCase(), sourcePath)
									&& !doesFileExistsInFileInfoTable(
											destPathlower.toLowerCase(),
											fileNameLower.toLowerCase())) {
								// downloads goes into the batch; downloads1 is written to the
								// original-path table right away, one row per file.
								downloads = new ContentValues();
								ContentValues downloads1 = new ContentValues();
								downloads.put("uploadfilename",
										fileName);
								downloads.put("uploadfilepath", sourcePath);
								// When a file with the same name exists, the destination becomes
								// the device video path plus the trimmed source folder; otherwise
								// it is destPath. Paths holding a download marker together with
								// "Videos" keep the destination worked out above.
								boolean ret = UtilityWorkManager
										.checkIfFileWithTheSameNameExists(context,
												sourcePath, fileName);
								if (ret) {
									if (!(sourcePath
											.contains("IDrive_download") || sourcePath
											.contains("IBackup_download"))
											|| !sourcePath.contains("Videos")) {
										String trimedPath = "";
										trimedPath = UtilityBackupAll.getTrimedPath(context,
												sourceFolder);
										uploadDestPath = pathWithDeviceName + trimedPath;
									}
								} else {
									if (!(sourcePath
											.contains("IDrive_download") || sourcePath
											.contains("IBackup_download"))
											|| !sourcePath.contains("Videos")) {
										uploadDestPath = destPath;
									}
								}
								downloads.put("uploaddestpath", uploadDestPath);
								downloads.put("uploadfileornt",
										videoOrnt + "");
								downloads.put("uploadfilesize", videoSize);
								downloads.put("uploadstatus", "0");
								// A missing or empty datetaken falls back to the file's
								// last-modified value.
								if (videoDate != null && !videoDate.equals("")) {
									downloads.put("uploaddatetime", videoDate);
								} else {
									downloads.put("uploaddatetime",
											Utility.getFileLMD(sourcePath));
								}
								downloads.put("isbackupall", "1");
								downloads.put("uploadfilemime",
										String.valueOf(2));
								downloads.put("uploadfilemd5", filechecksum);
								downloads.put("uploadusername", "");
								// Only account type 2 marks the row for automatic upload.
								if (accountType == 2) {
									downloads.put("uploadautoupload", "1");
								} else {
									downloads.put("uploadautoupload", "0");
								}
								// Both coordinates at zero are treated as no location and stored
								// as "x"; otherwise, e.g. 12.5 and 77.25 are stored as
								// "12.5x77.25".
								if (latitude == 0 && longitude == 0) {
									videoLocation = "x";
									downloads.put("uploadlocation",
											videoLocation);
								} else {
									videoLocation = latitude + "x" + longitude;
									downloads.put("uploadlocation",
											videoLocation);
								}
								downloads.put("isphoto", "0");
								downloads.put("retrycount", "0");
								downloads1.put("galleryfilename",
										fileName);
								downloads1.put("gallerysourcepath",
										sourcePath);
								downloads1.put("bucketpath", uploadDestPath);
								downloads1.put("uploadedimagesinfocategory", String.valueOf(2));
								context.getContentResolver()
								.insert(MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
										downloads1);
								// With 19 rows already buffered, this row fills slot 19 and the
								// count reaches 20, which triggers the flush below.
								contentValues[numRowsInserted] = downloads;
								numRowsInserted++;
								totalRecords++;
								if (numRowsInserted == 20) {
									// When a cancel is seen just as the buffer fills, this batch
									// is neither inserted nor cleared.
									if (isVideosCanclled) {
										if (insertedSuccessfully) {
											editor.putBoolean(
													"module_insertion",
													false);
											editor.commit();
											result = "cancelled";
											insertedSuccessfully = false;
										}
									} else {
										// before the first batch, paused video uploads are set back to pending
										if (insertedSuccessfully) {
											ContentValues values = new ContentValues();
											values.put("uploadstatus",
													String.valueOf(0));
											String where = "uploadfilemime"
													+ "="
													+ DatabaseUtils
															.sqlEscapeString(String
																	.valueOf(2))
													+ " AND "
													+ "uploadstatus"
													+ "="
													+ DatabaseUtils
															.sqlEscapeString("3");
											context.getContentResolver()
													.update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
															values,
															where,
															null);
										}
										// The bulk insert is done only after the status-3 reset,
										// so the rows just inserted at status 0 are not counted in
										// that reset.
										context.getContentResolver()
												.bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
														contentValues);
										// A notification is raised only when Wi-Fi is active or
										// the user allows uploads over data, the quota check
										// returns false and the battery is not low; every other
										// case sends the update broadcast.
										boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
										if ((currentlyUsingWifi
												|| shouldUploadInDataPlan(context))
												&& !Utility.quotaCheck(context)) {
											if (!isBatteryLow) {
												iDriveNotificationHelper
														.totalRequestUpdate(context,
																2);
											} else {
												sendBroadcastToBackupAll(context);
											}
										} else {
											sendBroadcastToBackupAll(context);
										}
										// A new array is used instead of clearing the old one, so
										// the rows already passed to bulkInsert are never changed.
										contentValues = new ContentValues[20];
										numRowsInserted = 0;
										// The upload service is started only when category 2 is
										// not already marked as uploading.
										if (!Utility.isStausUploading(context,
												2)) {
											UtilityWorkManager
													.startUploadService(context
															.getApplicationContext());
										}
										// First-flush bookkeeping: the preference write, the
										// status change to 2 and the flag reset each happen once
										// per scan.
										if (insertedSuccessfully) {
											editor.putBoolean(
													"module_insertion",
													false);
											editor.commit();
											insertedSuccessfully = false;
											updateStausForUploading(2);
										}
									}
								}
							} else {
								// already known files restart the upload at most twice
								if (fileExistsToUpload() > 0 && currentCount < 2) {
									boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
									if ((currentlyUsingWifi
											|| shouldUploadInDataPlan(context))
											&& !Utility.quotaCheck(context)) {
										if (!isBatteryLow) {
											iDriveNotificationHelper
													.totalRequestUpdate(context
															.getApplicationContext(),
															2);
										} else {
											sendBroadcastToBackupAll(context);
										}
									} else {
										sendBroadcastToBackupAll(context);
									}
									// fileExistsToUpload counts every row in the upload-info
									// table, whatever its category, so pending uploads from any
									// category allow this restart.
									updateStausForUploading(2);
									currentCount++;
									UtilityWorkManager
											.startUploadService(context
													.getApplicationContext());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (crsr.moveToNext());
					// Flushes the last partial batch, the one holding fewer than 20 rows.
					try {
						if (numRowsInserted > 0) {
							// The tail batch is written only when the scan was not cancelled and
							// the user is still logged in.
							if (!isVideosCanclled && Utility.isLogin(context)) {
								if (insertedSuccessfully) {
									ContentValues values = new ContentValues();
									values.put("uploadstatus",
											String.valueOf(0));
									String where = "uploadfilemime"
											+ "="
											+ DatabaseUtils
													.sqlEscapeString(String
															.valueOf(2))
											+ " AND "
											+ "uploadstatus"
											+ "="
											+ DatabaseUtils
													.sqlEscapeString("3");
									context.getContentResolver()
											.update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
													values, where,
													null);
								}
								context.getContentResolver()
										.bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
												contentValues);
								// Battery is read again because the loop may have run for a long
								// time since the last check.
								isBatteryLow = Utility.isBatteryLow(context);
								boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
								if ((currentlyUsingWifi
										|| shouldUploadInDataPlan(context))
										&& !Utility.quotaCheck(context)) {
									if (!isBatteryLow) {
										iDriveNotificationHelper
												.totalRequestUpdate(context,
														2);
									} else {
										sendBroadcastToBackupAll(context);
									}
								} else {
									sendBroadcastToBackupAll(context);
								}
								if (!Utility.isStausUploading(context,
										2)) {
									UtilityWorkManager
											.startUploadService(context
													.getApplicationContext());
								}
								// True here only if no full batch was flushed earlier, so the
								// status change to 2 happens once.
								if (insertedSuccessfully) {
									editor.putBoolean(
											"module_insertion",
											false);
									editor.commit();
									updateStausForUploading(2);
								}
							} else if (insertedSuccessfully) {
								// Cancelled or logged out before any flush: the buffered rows are
								// dropped and "cancelled" is returned. After an earlier flush, the
								// result stays unchanged.
								editor.putBoolean(
										"module_insertion",
										false);
								editor.commit();
								result = "cancelled";
							}
						}
						// "videos uptodate" needs both: nothing new was queued and the upload-info
						// table is empty.
						if (totalRecords == 0 && fileExistsToUpload() == 0) {
							result = "videos uptodate";
						}
					} catch (Exception e) {
						// the result reached so far is returned
					}
				} else {
					// Returns the error string from the failed MD5-tree call.
					return result;
				}
			} else {
				return "no videos";
			}
		} catch (Exception e) {
			// the result reached so far is returned
		} finally {
			// Runs on every exit, including the early returns, so the media cursor is always
			// closed.
			if (crsr != null)
				crsr.close();
		}

		return result;
	}

	/**
	 * Same flow as the older-account path, but it uses the search-files result and the file size
	 * in place of a checksum, chooses the device prefix from the dedup setting, and does not reset
	 * status-3 rows before the first batch.
	 */
	private String processVideos_newUsers(int accountType) {
		String result = "";
		int videosBucketNameColumn, videosPathColumn, latitudecolumn, longitudecolumn;
		int videosDatetakencolumn;
		String sourcePath = null, sourceFolder = null;
		String destPath = null, uploadDestPath = null;
		String pathWithDeviceName = "";
		int numRowsInserted = 0, totalRecords = 0;
		int videoOrnt;
		String videoSize;
		ContentValues[] contentValues = new ContentValues[20];
		Cursor crsr = null;
		String fileName = null, videoFolder = null;
		ContentValues downloads = new ContentValues();
		String videoDate = null;
		double latitude;
		double longitude;
		String videoLocation;
		HashMapEntitiy oHashMapEntitiy = null;
		int currentCount = 0;

		// e.g. bucket "Camera" gives "/Videos/Camera" with dedup "yes" and "/devA/Videos/Camera"
		// otherwise.
		if (isDedup.equalsIgnoreCase("yes")) {
			pathWithDeviceName = "/Videos";
		} else {
			pathWithDeviceName = "/" + deviceName + "/Videos";
		}

		if (!checkUploadStatusForSelective(2)) {
			updateStausForChecking(2);
		}

		try {
			crsr = UtilityBackupAll.getCursorForVideos(context);
			if (crsr != null && crsr.getCount() > 0 && crsr.moveToFirst()) {

				// The search call is joined right after it starts, so the scan waits for it; its
				// map is read only after the join.
				Thread downThread = new Thread(new Runnable() {
					public void run() {
						searchFilesAPIClass.callSearchFilesAPI(2);
					}
				});

				downThread.start();

				downThread.join();

				// Anything other than "SUCCESS" (compared without case) returns the error string
				// from the else branch below.
				if (!searchFilesAPIClass.getSearchResult().equalsIgnoreCase(
						"SUCCESS")) {
					result = "error in serach call";
				} else {
					result = "success";
				}

				if (isVideosCanclled)
					return "cancelled";

				if (result.equals("success")) {

					// The lookup map comes straight from the search helper; it is not built from
					// the local MD5 table.
					oHashMapEntitiy = searchFilesAPIClass.getoHashMapEntitiy();

					videosBucketNameColumn = crsr
							.getColumnIndex("bucket_display_name");
					videosPathColumn = crsr.getColumnIndex("_data");
					videosDatetakencolumn = crsr.getColumnIndex("datetaken");
					latitudecolumn = crsr.getColumnIndex("latitude");
					longitudecolumn = crsr.getColumnIndex("longitude");

					videoOrnt = 0;
					// Same meaning as in the older path: true until the first flush or cancel,
					// gating the one-time bookkeeping.
					boolean insertedSuccessfully = true;
					do {
						isBatteryLow = Utility.isBatteryLow(context);
						if (isVideosCanclled || Utility.getLogout()) {
							if (insertedSuccessfully) {
								editor.putBoolean("module_insertion", false);
								editor.commit();
								result = "cancelled";
								insertedSuccessfully = false;
							}
							break;
						}

						try {
							videoFolder = crsr.getString(videosBucketNameColumn);
							sourcePath = crsr.getString(videosPathColumn);
							videoDate = crsr.getString(videosDatetakencolumn);
							latitude = crsr.getDouble(latitudecolumn);
							longitude = crsr.getDouble(longitudecolumn);
							Uri imageUri = Uri.fromFile(new File(sourcePath));
							fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
							videoSize = Utility.getFileSize(sourcePath);
							videoOrnt = Utility.rotationForImage(context, imageUri);
							if (!pathWithDeviceName.endsWith("/")) {
								destPath = pathWithDeviceName + "/" + videoFolder;
							} else {
								destPath = pathWithDeviceName + videoFolder;
							}
							sourceFolder = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
							if (sourcePath.contains("IDrive_download")
									|| sourcePath.contains("IBackup_download")) {
								if (sourcePath.contains("Videos")) {
									uploadDestPath = "/"
											+ sourcePath.substring(sourcePath
													.indexOf("Videos"));
									uploadDestPath = uploadDestPath.substring(0,
											uploadDestPath.lastIndexOf("/"));
								} else {
									uploadDestPath = sourceFolder;
								}
							} else {
								uploadDestPath = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
							}
							// The upload destination gets the device prefix for any dedup value
							// other than "yes", even when destPath has none.
							if (!isDedup.equalsIgnoreCase("yes")) {
								uploadDestPath = "/" + deviceName + uploadDestPath;
							}

							String fileNameLower = fileName.toLowerCase();
							String destPathlower = destPath.toLowerCase();
							// The size string takes the checksum's place, so a server match means
							// the same path and the same size text.
							if (!doesFileExists(oHashMapEntitiy, destPathlower, fileNameLower,
									videoSize, sourcePath)
									&& !doesFileExistsInUploadTable(
											fileNameLower.toLowerCase(), sourcePath)
									&& !doesFileExistsInFileInfoTable(
											destPathlower.toLowerCase(),
											fileNameLower.toLowerCase())) {
								downloads = new ContentValues();
								ContentValues downloads1 = new ContentValues();
								downloads.put("uploadfilename", fileName);
								downloads.put("uploadfilepath", sourcePath);
								boolean ret = UtilityWorkManager
										.checkIfFileWithTheSameNameExists(context,
												sourcePath, fileName);
								if (ret) {
									if (!(sourcePath.contains("IDrive_download") || sourcePath
											.contains("IBackup_download"))
											|| !sourcePath.contains("Videos")) {
										String trimedPath = "";
										trimedPath = UtilityBackupAll.getTrimedPath(context,
												sourceFolder);
										uploadDestPath = pathWithDeviceName + trimedPath;
									}
								} else {
									if (!(sourcePath.contains("IDrive_download") || sourcePath
											.contains("IBackup_download"))
											|| !sourcePath.contains("Videos")) {
										uploadDestPath = destPath;
									}
								}
								downloads.put("uploaddestpath", uploadDestPath);
								downloads.put("uploadfileornt", videoOrnt + "");
								downloads.put("uploadfilesize", videoSize);
								downloads.put("uploadstatus", "0");
								if (videoDate != null && !videoDate.equals("")) {
									downloads.put("uploaddatetime", videoDate);
								} else {
									downloads.put("uploaddatetime",
											Utility.getFileLMD(sourcePath));
								}
								downloads.put("isbackupall", "1");
								downloads.put("uploadfilemime",
										String.valueOf(2));
								// The size is stored in the MD5 column, matching what
								// doesFileExists compared against on this path.
								downloads.put("uploadfilemd5", videoSize);
								downloads.put("uploadusername", "");
								if (accountType == 2) {
									downloads.put("uploadautoupload", "1");
								} else {
									downloads.put("uploadautoupload", "0");
								}
								if (latitude == 0 && longitude == 0) {
									videoLocation = "x";
									downloads.put("uploadlocation", videoLocation);
								} else {
									videoLocation = latitude + "x" + longitude;
									downloads.put("uploadlocation", videoLocation);
								}
								downloads.put("isphoto", "0");
								downloads.put("retrycount", "0");
								downloads1.put("galleryfilename", fileName);
								downloads1.put("gallerysourcepath", sourcePath);
								downloads1.put("bucketpath", uploadDestPath);
								downloads1.put("uploadedimagesinfocategory", String.valueOf(2));
								context.getContentResolver()
										.insert(MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
												downloads1);
								contentValues[numRowsInserted] = downloads;
								numRowsInserted++;
								totalRecords++;
								if (numRowsInserted == 20) {
									if (isVideosCanclled) {
										if (insertedSuccessfully) {
											editor.putBoolean(
													"module_insertion",
													false);
											editor.commit();
											result = "cancelled";
											insertedSuccessfully = false;
										}
									} else {
										// Unlike the older path, no status-3 rows are reset before
										// the first batch.
										context.getContentResolver()
												.bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
														contentValues);
										boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
										if ((currentlyUsingWifi
												|| shouldUploadInDataPlan(context))
												&& !Utility.quotaCheck(context)) {
											if (!isBatteryLow) {
												iDriveNotificationHelper
														.totalRequestUpdate(context,
																2);
											} else {
												sendBroadcastToBackupAll(context);
											}
										} else {
											sendBroadcastToBackupAll(context);
										}
										contentValues = new ContentValues[20];
										numRowsInserted = 0;
										if (!Utility.isStausUploading(context,
												2)) {
											UtilityWorkManager
													.startUploadService(context
															.getApplicationContext());
										}
										if (insertedSuccessfully) {
											editor.putBoolean(
													"module_insertion",
													false);
											editor.commit();
											insertedSuccessfully = false;
											updateStausForUploading(2);
										}
									}
								}
							} else {
								// already known files restart the upload at most twice
								if (fileExistsToUpload() > 0 && currentCount < 2) {
									boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
									if ((currentlyUsingWifi
											|| shouldUploadInDataPlan(context))
											&& !Utility.quotaCheck(context)) {
										if (!isBatteryLow) {
											iDriveNotificationHelper
													.totalRequestUpdate(context
															.getApplicationContext(),
															2);
										} else {
											sendBroadcastToBackupAll(context);
										}
									} else {
										sendBroadcastToBackupAll(context);
									}
									// Status is set to 2 on each of these restarts, at most twice
									// per scan.
									updateStausForUploading(2);
									currentCount++;
									UtilityWorkManager
											.startUploadService(context
													.getApplicationContext());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (crsr.moveToNext());
					try {
						// The final partial batch follows the same rules as the older path:
						// inserted only when not cancelled and logged in.
						if (numRowsInserted > 0) {
							if (!isVideosCanclled && Utility.isLogin(context)) {
								context.getContentResolver()
										.bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
												contentValues);
								isBatteryLow = Utility.isBatteryLow(context);
								boolean currentlyUsingWifi = isCurrentlyUsingWifi(context);
								if ((currentlyUsingWifi
										|| shouldUploadInDataPlan(context))
										&& !Utility.quotaCheck(context)) {
									if (!isBatteryLow) {
										iDriveNotificationHelper
												.totalRequestUpdate(context,
														2);
									} else {
										sendBroadcastToBackupAll(context);
									}
								} else {
									sendBroadcastToBackupAll(context);
								}
								if (!Utility.isStausUploading(context,
										2)) {
									UtilityWorkManager
											.startUploadService(context
													.getApplicationContext());
								}
								// Only when no full batch was flushed earlier: the
								// module_insertion write and the status change to 2.
								if (insertedSuccessfully) {
									editor.putBoolean(
											"module_insertion",
											false);
									editor.commit();
									updateStausForUploading(2);
								}
							} else if (insertedSuccessfully) {
								// The buffered rows are dropped, and "cancelled" is returned only
								// if no batch was flushed earlier.
								editor.putBoolean(
										"module_insertion",
										false);
								editor.commit();
								result = "cancelled";
							}
						}
						// Reported as up to date only when nothing was queued and the upload-info
						// table holds no rows at all.
						if (totalRecords == 0 && fileExistsToUpload() == 0) {
							result = "videos uptodate";
						}
					} catch (Exception e) {
						// the result reached so far is returned
					}
				} else {
					return result;
				}
			} else {
				// Returned before any network call when the media cursor is null or empty.
				return "no videos";
			}
		} catch (Exception e) {
			// the result reached so far is returned
		} finally {
			if (crsr != null)
				crsr.close();
		}

		return result;
	}

	/**
	 * A null or empty loader result cancels the scan and any rows re-enable it; unlike the
	 * observer path, this does not pass the flag on to the API helpers.
	 */
	@Override
	public void onLoadComplete(Loader loader, Cursor data) {
		if (data != null && data.getCount() > 0) {
			isVideosCanclled = false;
		} else {
			isVideosCanclled = true;
		}
	}

	/**
	 * Its callbacks run on the HandlerThread's looper, so the category-table query runs off the
	 * scanning thread.
	 */
	private class MyObserver extends ContentObserver {

		public MyObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getCurrentlyUploadingCategory();
		}

		/**
		 * Both overloads re-read the category table, so whichever one the platform calls has the
		 * same effect.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			getCurrentlyUploadingCategory();
		}
	}

	/**
	 * Reads the first row flagged as current upload. The scan may continue only when that row is
	 * category 2 and its status is not 3; no current row, another category, or category 2 at
	 * status 3 all set cancelled.
	 */
	private void getCurrentlyUploadingCategory() {
		boolean uploadingStatus = true;
		Cursor c = null;
		// The -1 defaults mark that no current row was read, which leaves uploadingStatus at true.
		int category_name = -1, from_module = -1, upload_status = 2;
		try {
			String whereClause = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
					whereClause, null, null);
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				category_name = c.getInt(c
						.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				from_module = c
						.getInt(c.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				upload_status = c.getInt(c
						.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// e.g. a current row with name 2 and status 1 gives false (continue); name 2 and status 3,
		// or name 1, gives true (cancel).
		if (category_name != -1 && from_module != -1) {
			if (category_name == 2) {
				if (upload_status != 3) {
					uploadingStatus = false;
				}
			}
		}
		isVideosCanclled = uploadingStatus;
		// Passed on so that a blocking API call in progress can see the cancel too.
		searchFilesAPIClass.setCancelled(isVideosCanclled);
		md5TreeAPIClass.setCancelled(isVideosCanclled);
	}

	/**
	 * Sets status 1 on the category row that is also flagged as the current upload; other rows for
	 * the same category are left alone.
	 */
	private void updateStausForChecking(int categeryName) {
		String selectionClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(categeryName),
				String.valueOf(1) };
		ContentValues contentValues = new ContentValues();
		contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
				1);
		context.getContentResolver()
				.update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
						contentValues, selectionClause, selectionArgs);
	}

	/**
	 * Same selection as the checking update, but it writes status 2.
	 */
	private void updateStausForUploading(int categeryName) {
		String selectionClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(categeryName),
				String.valueOf(1) };
		ContentValues contentValues = new ContentValues();
		contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
				2);
		context.getContentResolver()
				.update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
						contentValues, selectionClause, selectionArgs);
	}

	/**
	 * True when a row exists for this category with from_module 0 and status 2; callers then skip
	 * the change to status 1.
	 */
	private boolean checkUploadStatusForSelective(int categeryName) {
		boolean isSelectiveUpload = false;
		Cursor cursor = null;
		try {
			String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ? AND "
					+ Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(categeryName),
					String.valueOf(0),
					String.valueOf(2) };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
					whereClause, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				isSelectiveUpload = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isSelectiveUpload;
	}

	/**
	 * No active network gives false; otherwise the type is compared with TYPE_WIFI, the int being
	 * boxed for equals.
	 */
	private boolean isCurrentlyUsingWifi(Context context) {
		boolean isUsingWifi = false;
		Integer currentlyActiveNetwork_wifi = getNetworkType(context);
		if (null != currentlyActiveNetwork_wifi) {
			isUsingWifi = currentlyActiveNetwork_wifi.equals(ConnectivityManager.TYPE_WIFI);
		}
		return isUsingWifi;
	}

	private Integer getNetworkType(Context context) {
		Integer networkType = null;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected, which leaves the result
		// null.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			networkType = ni.getType();
		}
		return networkType;
	}

	/**
	 * Read from the per-user preference file; any UploadMethod value containing "data" allows
	 * uploads off Wi-Fi, and the empty default does not.
	 */
	private boolean shouldUploadInDataPlan(Context context) {
		String method = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE).getString("UploadMethod", "");
		return method.contains("data");
	}

	/**
	 * A thin wrapper so that every no-notification branch above sends the same update broadcast.
	 */
	private void sendBroadcastToBackupAll(Context context) {
		Utility.sendbroadcastForUpdate(context);
	}

	/**
	 * Looks for the file first at the exact destination path plus name in the server map, then at
	 * an alternative path built from the source path; in each place it compares the stored value
	 * with filechecksum without regard to case. For older accounts it also accepts a match of the
	 * checksum alone anywhere in the map's checksum list. filePath holds the file name.
	 */
	private boolean doesFileExists(HashMapEntitiy oHashMapEntitiy, String destPath,
			String filePath, String filechecksum, String sorucePath) {

		String tempCheckSum = null;
		String tempPath = null;
		if (Utility.isAccountCreatedNewely(context)) {
			// An exact path hit with a different checksum does not return false; it falls through
			// to the alternative path check.
			if (oHashMapEntitiy.conatainsPath(destPath + "/" + filePath)) {
				tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(destPath + "/"
						+ filePath);
				if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
					return true;
				} else {
					// Download-folder paths map to the server path from "Videos" onward, e.g.
					// ".../<marker>/Videos/trip/a.mp4" gives "/devA/Videos/trip/a.mp4" with dedup
					// not "yes", and "/Videos/trip/a.mp4" with "yes".
					if ((sorucePath.contains("IDrive_download") || sorucePath
							.contains("IBackup_download"))
							&& sorucePath.contains("Videos")) {
						if (isDedup.equalsIgnoreCase("yes")) {
							tempPath = "/"
									+ sorucePath.substring(sorucePath
											.indexOf("Videos"));
						} else {
							if (sorucePath.startsWith("/" + deviceName)) {
								sorucePath = sorucePath.replace("/" + deviceName
										+ "/", "");
							}
							tempPath = "/" + deviceName + "/"
									+ sorucePath.substring(sorucePath.indexOf("Videos"));
						}
					} else {
						// Other paths use the trimmed source path: when it contains "Videos" it is
						// used directly, prefixed with the device only for dedup "no"; otherwise
						// it is appended to destPath's parent, e.g. "/deva/videos/camera" gives
						// "/deva/videos".
						String tempDestPath = destPath.substring(0,
								destPath.lastIndexOf("/"));
						if (sorucePath.startsWith("/" + deviceName)) {
							sorucePath = sorucePath.replace("/" + deviceName, "");
						}
						String trimedPath = UtilityBackupAll.getTrimedPath(context,
								sorucePath);
						if (trimedPath.contains("Videos")) {
							if (isDedup.equalsIgnoreCase("no")) {
								tempPath = "/" + deviceName + trimedPath.toLowerCase();
							} else {
								tempPath = trimedPath.toLowerCase();
							}
						} else {
							tempPath = tempDestPath + trimedPath.toLowerCase();
						}
					}
					// Lowercased as a whole so the lookup matches the lowercased path keys.
					tempPath = tempPath.toLowerCase();
					if (oHashMapEntitiy.conatainsPath(tempPath)) {
						tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(tempPath);
						if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
							return true;
						}
					}
				}
			} else {
				// Same alternative-path build as above, used when the exact destination path is
				// not in the map.
				if ((sorucePath.contains("IDrive_download") || sorucePath
						.contains("IBackup_download"))
						&& sorucePath.contains("Videos")) {
					if (isDedup.equalsIgnoreCase("yes")) {
						tempPath = "/"
								+ sorucePath.substring(sorucePath.indexOf("Videos"));
					} else {
						if (sorucePath.startsWith("/" + deviceName)) {
							sorucePath = sorucePath.replace("/" + deviceName + "/",
									"");
						}
						tempPath = "/" + deviceName + "/"
								+ sorucePath.substring(sorucePath.indexOf("Videos"));
					}
				} else {
					String tempDestPath = destPath.substring(0,
							destPath.lastIndexOf("/"));
					if (sorucePath.startsWith("/" + deviceName)) {
						sorucePath = sorucePath.replace("/" + deviceName, "");
					}
					String trimedPath = UtilityBackupAll.getTrimedPath(context,
							sorucePath);
					if (trimedPath.contains("Videos")) {
						if (isDedup.equalsIgnoreCase("no")) {
							tempPath = "/" + deviceName + trimedPath.toLowerCase();
						} else {
							tempPath = trimedPath.toLowerCase();
						}
					} else {
						tempPath = tempDestPath + trimedPath.toLowerCase();
					}
				}
				tempPath = tempPath.toLowerCase();
				if (oHashMapEntitiy.conatainsPath(tempPath)) {
					tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(tempPath);
					if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
						return true;
					}
				}
			}
		} else {
			// Older-account branch: the same two path checks, followed by a checksum-only match.
			if (oHashMapEntitiy.conatainsPath(destPath + "/" + filePath)) {
				tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(destPath + "/"
						+ filePath);
				if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
					return true;
				} else {
					if ((sorucePath.contains("IDrive_download") || sorucePath
							.contains("IBackup_download"))
							&& sorucePath.contains("Videos")) {
						if (isDedup.equalsIgnoreCase("yes")) {
							tempPath = "/"
									+ sorucePath.substring(sorucePath
											.indexOf("Videos"));
						} else {
							if (sorucePath.startsWith("/" + deviceName)) {
								sorucePath = sorucePath.replace("/" + deviceName
										+ "/", "");
							}
							tempPath = "/" + deviceName + "/"
									+ sorucePath.substring(sorucePath.indexOf("Videos"));
						}
					} else {
						String tempDestPath = destPath.substring(0,
								destPath.lastIndexOf("/"));
						if (sorucePath.startsWith("/" + deviceName)) {
							sorucePath = sorucePath.replace("/" + deviceName, "");
						}
						String trimedPath = UtilityBackupAll.getTrimedPath(context,
								sorucePath);
						if (trimedPath.contains("Videos")) {
							if (isDedup.equalsIgnoreCase("no")) {
								tempPath = "/" + deviceName + trimedPath.toLowerCase();
							} else {
								tempPath = trimedPath.toLowerCase();
							}
						} else {
							tempPath = tempDestPath + trimedPath.toLowerCase();
						}
					}
					tempPath = tempPath.toLowerCase();
					if (oHashMapEntitiy.conatainsPath(tempPath)) {
						tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(tempPath);
						if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
							return true;
						}
					}
					// Last resort: the checksum matches some server file at any path, so the same
					// content is treated as already backed up.
					if (oHashMapEntitiy.getCheckSumMD5() != null) {
						if (oHashMapEntitiy.getCheckSumMD5().contains(filechecksum)) {
							return true;
						}
					}
				}
			} else {
				if ((sorucePath.contains("IDrive_download") || sorucePath
						.contains("IBackup_download"))
						&& sorucePath.contains("Videos")) {
					if (isDedup.equalsIgnoreCase("yes")) {
						tempPath = "/"
								+ sorucePath.substring(sorucePath.indexOf("Videos"));
					} else {
						if (sorucePath.startsWith("/" + deviceName)) {
							sorucePath = sorucePath.replace("/" + deviceName + "/",
									"");
						}
						tempPath = "/" + deviceName + "/"
								+ sorucePath.substring(sorucePath.indexOf("Videos"));
					}
				} else {
					String tempDestPath = destPath.substring(0,
							destPath.lastIndexOf("/"));
					if (sorucePath.startsWith("/" + deviceName)) {
						sorucePath = sorucePath.replace("/" + deviceName, "");
					}
					String trimedPath = UtilityBackupAll.getTrimedPath(context,
							sorucePath);
					if (trimedPath.contains("Videos")) {
						if (isDedup.equalsIgnoreCase("no")) {
							tempPath = "/" + deviceName + trimedPath.toLowerCase();
						} else {
							tempPath = trimedPath.toLowerCase();
						}
					} else {
						tempPath = tempDestPath + trimedPath.toLowerCase();
					}
				}
				tempPath = tempPath.toLowerCase();
				if (oHashMapEntitiy.conatainsPath(tempPath)) {
					tempCheckSum = oHashMapEntitiy.getmd5PathChecksum(tempPath);
					if (tempCheckSum.equalsIgnoreCase(filechecksum)) {
						return true;
					}
				}
				// Same checksum-only fallback, used when the exact path was never in the map.
				if (oHashMapEntitiy.getCheckSumMD5() != null) {
					if (oHashMapEntitiy.getCheckSumMD5().contains(filechecksum)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Matches the name without regard to case but the source path exactly, so the same file under
	 * a different folder is not a match.
	 */
	private boolean doesFileExistsInUploadTable(String uploadfilename,
			String path) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			// Both values are quoted with sqlEscapeString because the selection is built as a
			// literal string with no selection args.
			String where = "uploadfilename" + " = "
					+ DatabaseUtils.sqlEscapeString(uploadfilename)
					+ " COLLATE NOCASE AND " + "uploadfilepath"
					+ " = " + DatabaseUtils.sqlEscapeString(path);
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					where, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	private int fileExistsToUpload() {
		int count = 0;
		Cursor cursor = null;
		try {
			// Queries with no selection, so the count covers every upload-info row, queued, failed
			// or in any other status.
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * The device prefix is added here unless the reference already starts with the device folder.
	 * Folder and name are both compared without regard to case.
	 */
	private boolean doesFileExistsInFileInfoTable(String reference, String fileName) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			// Callers pass a lowercased destPath: "/deva/videos/camera" already starts with the
			// device folder (case ignored) and is used as is, while "/videos/camera" becomes
			// "/devA/videos/camera".
			String prefix = reference.toLowerCase().startsWith(("/" + deviceName + "/").toLowerCase()) ? "" : "/" + deviceName;
			String where = "referencefolder" + " = "
					+ DatabaseUtils.sqlEscapeString(prefix + reference)
					+ " COLLATE NOCASE AND " + "filename" + " = "
					+ DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE";
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, null,
					where, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}
}
