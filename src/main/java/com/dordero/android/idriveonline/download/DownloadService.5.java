package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.Toast;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.Decompress;
import com.dordero.android.idriveonline.phone.PhotoDetails;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ContactXMLParser;
import com.dordero.android.idriveonline.util.Utility;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intent service that downloads files from the server and restores device data
 * (contacts, calendar events, call logs, SMS) from them.
 */
public class DownloadService extends IntentService {

	private SharedPreferences settings;
	private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<String, String>();
	private String strResult = "";
	private Handler handler;
	private String strDownloadPath = "";
	private Context mContext;
	private String fileName;
	private String PAUSE_REASON_NETWORK = "";
	private boolean isSomeAsyncTaskRunning = false;
	/**
	 * Shared across instances. It is reset to "" whenever an item succeeds or fails.
	 */
	public static String runningTaskPath = "";
	/**
	 * volatile so that a cancel set on another thread is seen by the restore loops.
	 */
	private volatile boolean isCancelled = false;
	private String pauseReason;
	private String fullPath;
	private List<String> restoreList;
	private Decompress decompress;
	private String parentPath;
	private List<ContentProviderOperation> updateContacts;
	/**
	 * Maximum number of contact operations sent in one applyBatch call.
	 */
	private int CONTACT_XML_SIZE = 400;
	HashMap<String, String> mapDownloadData = null;
	private Integer progress;

	/**
	 * Downloads one queued item, or restores it into device data, then reports the outcome through
	 * status updates, broadcasts and toasts. Results are compared as strings, so the exact server
	 * messages matter.
	 */
	private void startDownloadProcess(String fullPath, String prefFileName) {
		
		AppLogger.log(mContext, "startDownloadProcess");

		this.fullPath = fullPath;
		
		// Without a destination, files go to "/".
		strDownloadPath = mapDownloadData.get("downloaddestfilepath");
		if (strDownloadPath == null)
			strDownloadPath = "/";
		fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
		// The parent is everything before the file name minus its slash. "/a/b/f.txt" gives
		// "/a/b", and "/f.txt" gives "" (end index 1 - 1 = 0), which becomes "/".
		parentPath = fullPath.substring(0, (fullPath.lastIndexOf(fileName) - 1));
		if (parentPath.equals(""))
			parentPath = "/";
		progress = 0;
		String deviceID = mapDownloadData.get("device_id_byserver");

		String syncKey = "0";

		// A file is treated as a device-data restore only when both its name and its destination
		// folder match. A contacts.xml stored anywhere else is downloaded as a plain file.
		if ((fileName.equals("contacts.xml") && (strDownloadPath
				.indexOf("Contacts") != -1))
				|| (fileName.equals("events.xml") && (strDownloadPath
						.indexOf("Calendar") != -1))
				|| (fileName.equals("calllogs.xml") && (strDownloadPath
						.indexOf("Call Logs") != -1))
				|| (fileName.equals("sms.xml") && (strDownloadPath
						.indexOf("SMS") != -1))) {
			// From API 19 on, only the default messaging app can write SMS. So the restore stops
			// here with FAIL, before any download or status update.
			if (fileName.equals("sms.xml")
					&& Build.VERSION.SDK_INT >= 19) {
				// To check if app is set as default messaging app.
				String defaultApplication = Telephony.Sms
						.getDefaultSmsPackage(mContext);
				String packageName = mContext.getPackageName();
				if (defaultApplication != null
						&& !defaultApplication.equals(packageName)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (Utility.whetherDeviceSupportsSim(getApplicationContext()))
								Toast.makeText(
										mContext,
										R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS_GOTO,
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(
										mContext,
										R.string.NO_SIM_CARD_SMS,
										Toast.LENGTH_SHORT).show();
						}
					});
					strResult = "FAIL";
					return;
				}
			}
			strResult = getDeviceFileFromServer(fileName, parentPath, fullPath,
					prefFileName, strDownloadPath, deviceID);
		} else {
			String downloadFromShare = mapDownloadData.get("downloadisfromshare");
			// "1" and "2" select the two share download modes, and any other value means the
			// user's own files. Under "1", a path containing the device id is rewritten for dedup
			// users.
			if (downloadFromShare
					.equalsIgnoreCase("1")) {
				String sharePath = fullPath;
				if (!deviceID.isEmpty()) {
					if (fullPath.contains(deviceID)) {
						sharePath = Utility.getFilePathforDedupUsers(fullPath);
					}
				}
				strResult = getFileFromServerFromShare(fileName, parentPath,
						sharePath, prefFileName, strDownloadPath, false, deviceID);				
			} else if (downloadFromShare
					.equalsIgnoreCase("2")) {
				strResult = getFileFromServerFromShare(fileName, parentPath,
						fullPath, prefFileName, strDownloadPath, true, deviceID);
			} else {
				strResult = getFileFromServer(fileName, parentPath, fullPath,
						prefFileName, strDownloadPath, deviceID);
				// syncKey is read only for plain server downloads. Restore and share downloads
				// keep "0" for the server lookup below.
				syncKey = downloadSyncncMap.get(fullPath);
			}
		} 
		// The request map is single use. Nothing after this point may read mapDownloadData.
		try {
			mapDownloadData.clear();
			mapDownloadData = null;
		} catch (Exception e) {
			
			e.printStackTrace();
		}	
		
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			onSuccess(strResult, fullPath);
			doMediaScan(fileName, strDownloadPath + "/" + fileName);
			if (fileName.equals("contacts.xml")
					&& (strDownloadPath.indexOf("Contacts") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CONTACTS));
					}
				});
			}
			if (fileName.equals("events.xml")
					&& (strDownloadPath.indexOf("Calendar") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CALENDAR_EVENTS));
					}
				});
			}
			if (fileName.equals("calllogs.xml")
					&& (strDownloadPath.indexOf("Call Logs") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CALLLOGS));
					}
				});
			}
			if (fileName.equals("sms.xml")
					&& (strDownloadPath.indexOf("SMS") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// After an SMS restore, if this app is still the default messaging app,
						// the user is asked to switch back. The app saved in IDrivePrefFile is
						// used, falling back to the one kept in IDrivePrefFileNeverdelete.
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_SMS));
						/**
						 * restore the default messaging app.
						 */
						if (Build.VERSION.SDK_INT >= 19) {

							SharedPreferences preferences = getSharedPreferences(
									"IDrivePrefFileNeverdelete",
									MODE_PRIVATE);
							String beforeDefaultApp = preferences.getString(
									"defaultmessagingapp", "");

							String defaultApplication = Telephony.Sms
									.getDefaultSmsPackage(getApplicationContext());
							String packageName = getApplicationContext()
									.getPackageName();
							if (defaultApplication != null
									&& packageName != null
									&& defaultApplication.equals(packageName)) {

								String defaultApp = getApplicationContext()
										.getSharedPreferences(
												"IDrivePrefFile",
												Context.MODE_PRIVATE)
										.getString("defaultmessagingapp",
												beforeDefaultApp);

								Intent mIntent = new Intent(
										Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								mIntent.putExtra(
										Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
										defaultApp);
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(mIntent);
							}
						}
					}
				});
			}
		} else if (strResult.equals("No SIM card")) {
			// Toast to be invoked when no sim card available.
			if (fileName.equals("calllogs.xml"))
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLogger.log(mContext, "startDownloadProcess calllogs ::" + getResources().getString(R.string.NO_SIM_CARD_CALL_LOG));
						Utility.showToast(mContext,getResources().getString(R.string.NO_SIM_CARD_CALL_LOG));
					}
				});
			if (fileName.equals("sms.xml"))
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLogger.log(mContext, "startDownloadProcess sms ::" + getResources().getString(R.string.NO_SIM_CARD_SMS));
						
						Utility.showToast(mContext,getResources().getString(R.string.NO_SIM_CARD_SMS));
					}
				});

			// A missing SIM is not a failure. The item is broadcast with 200 and marked finished.
			sendBroadCast(fullPath, 200);
			onSuccess(strResult, fullPath);
		} else {
			onFailure(strResult, fullPath);
			// Credential and account errors wipe all local app data before the toast is shown.
			if (strResult.equalsIgnoreCase("invalid username or password")
					|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {				
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					}
				});
			} else if (strResult
					.equalsIgnoreCase("AUTHENTICATION FAILED")) {				
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					}
				});

			} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
				// An unknown server address triggers a new server lookup with the sync key of this
				// item.
				getServerThreadCall(syncKey);
			} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.accountnotyetconfigured));
					}
				});
			} else if(strResult.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.try_to_access_cancelled_account));
					}
				});
			}else if (strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext, getResources().getString(R.string.account_blocked));
					}
				});
			} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showLongToast(mContext,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));						
					}
				});
			}else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));						
					}
				});
			}else if(strResult.indexOf("Your account is temporarily unavailable") != -1) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));						
					}
				});
			}else if(strResult.equalsIgnoreCase("INVALID DEVICE ID")){
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Utility.showToast(getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
					}
				});
			}
		}
		
	}

	/**
	 * Clears the running-task markers before marking the item finished, so the next item can
	 * start.
	 */
	private void onSuccess(String requestFileName, String fullPath) {

		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";

		updateStatus(fullPath, "finished");
	}

	/**
	 * Clears the running-task markers and the temporary file. If pauseReason matches
	 * PAUSE_REASON_NETWORK, the item keeps its status and its place in the queue. Any other
	 * failure is marked failed, dequeued and broadcast with -1.
	 */
	private void onFailure(String requestFileName, String fullPath) {

		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";

		deleteTemporaryFile();
		networkCheck();

		if (pauseReason != null
				&& pauseReason.equalsIgnoreCase(PAUSE_REASON_NETWORK))
			return;

		updateStatus(fullPath, "failed");
		removeFromQueue(fullPath);
		sendBroadCast(fullPath, -1);

	}

	/**
	 * Routes a device-data XML to its restore routine. Call logs and SMS are skipped on devices
	 * without SIM support and return the NO_SIM_CARD text. Only SUCCESS adds the path to
	 * restoreList, and an unknown name returns "".
	 */
	private String getDeviceFileFromServer(String fileName, String parentPath,
			String fullPath, String prefFileName, String downloadPath,
			String deviceID) {
		AppLogger.log(mContext, "getDeviceFileFromServer fileName :: " + fileName);
		String finalResult = "";
		if (fileName.equals("contacts.xml")) {
			finalResult = restoreContacts(fileName, parentPath, fullPath,
					prefFileName, downloadPath, deviceID);
			AppLogger.log(mContext, "getDeviceFileFromServer:: restoreContacts  final result :: " + finalResult);

		} else if (fileName.equals("events.xml")) {
			finalResult = restoreCalenderEvents(fileName, parentPath, fullPath,
					prefFileName, downloadPath, deviceID);
			AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCalenderEvents final result :: " + finalResult);

		} else if (fileName.equals("calllogs.xml")) {
			if (Utility.whetherDeviceSupportsSim(mContext)) {
				finalResult = restoreCallLogs(fileName, parentPath, fullPath,
						prefFileName, downloadPath, deviceID);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCallLogs final result :: " + finalResult);

			} else {
				finalResult = getResources().getString(R.string.NO_SIM_CARD);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCallLogs final result :: " + finalResult);
			}
		} else if (fileName.equals("sms.xml")) {
			if (Utility.whetherDeviceSupportsSim(mContext)) {
				finalResult = restoreSMS(fileName, parentPath, fullPath,
						prefFileName, downloadPath, deviceID);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreSMS final result :: " + finalResult);
			} else {
				finalResult = getResources().getString(R.string.NO_SIM_CARD);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreSMS final result :: " + finalResult);
			}
		}
		if (finalResult.equalsIgnoreCase("SUCCESS")) {
			restoreList.add(fullPath);
		}
		return finalResult;
	}

	/**
	 * Deletes children before their directory, because a non-empty directory cannot be deleted.
	 * Errors are printed and ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
			
	}

	/**
	 * Downloads contacts.xml, parses it and writes the contacts through batched provider
	 * operations. isCancelled is checked between stages and on every contact, and returns FAIL as
	 * soon as it is set.
	 */
	private String restoreContacts(String fileName, String parentPath,
			String fullPath, String prefFileName, String downloadPath,
			String deviceID) {
		String finalResult = "";

		// Preferences are loaded lazily because the service may reach this point before settings
		// is set.
		if (settings == null) {
			settings = getSharedPreferences("IDrivePrefFile", 0);
		}

		// A missing dedup flag counts as "no".
		String dedup = settings.getString("dedup", "no");
		finalResult = downloadXML(fileName, parentPath, fullPath,
				prefFileName, downloadPath, deviceID);
		if (isCancelled) {
			AppLogger.log(mContext, "restoreContacts  isCancelled ::"
					+ isCancelled + " FAIL");
			return "FAIL";
		}
		if (finalResult.equalsIgnoreCase("SUCCESS")) {

			try {
				AppLogger.log(mContext, "restoreContacts XML downloaded ::" + finalResult);

				ArrayList<ContactDetails> contactListFromServer = new ArrayList<ContactDetails>();
				ContactXMLParser cXmlParser = new ContactXMLParser(
						getApplicationContext(), true);
				File xmlFileToBeRestored = new File(downloadPath + "/"
						+ fileName);
				if (xmlFileToBeRestored.exists())
					cXmlParser.parseDocument(xmlFileToBeRestored);

				contactListFromServer = cXmlParser.getContacts();
				if (isCancelled) {
					AppLogger
							.log(mContext,
									"restoreContacts  isCancelled success block ::"
											+ isCancelled + " FAIL");
					return "FAIL";
				}
				updateContacts = new ArrayList<ContentProviderOperation>();
				int count = 0;
				if (contactListFromServer != null
						&& contactListFromServer.size() > 0) {
					if (isCancelled) {
						return "FAIL";
					}

					Vector<String> photos = new Vector<String>();
					int contactListSize = contactListFromServer.size();
					AppLogger.log(mContext ,"restoreContacts  contactListSize ::" + contactListSize);
					for (int i = 0; i < contactListSize; i++) {
						if (isCancelled) {
							return "FAIL";
						}
						ContactDetails contactInfo = contactListFromServer
								.get(i);
						if (contactInfo != null) {
							ArrayList<PhotoDetails> photoInfosFromServer = contactInfo
									.getPhoto();
							// Only the first photo of each contact is collected. "noimage" marks a
							// contact without a photo.
							if (photoInfosFromServer != null) {
								PhotoDetails photoIfFromServerFirstIndex = photoInfosFromServer
										.get(0);
								if (photoIfFromServerFirstIndex != null) {
									String photoPaths = photoIfFromServerFirstIndex
											.getPhotoName();
									if (photoPaths != null
											&& !photoPaths
													.equalsIgnoreCase("noimage")) {
										photos.add(photoPaths);
									}

								}
							}
						}
					}
					// All photos are fetched in one request, and the result is handed to
					// Decompress for the update steps below.
					String photosFileName = getPhotosFromServer(photos,
							downloadPath, parentPath, dedup, deviceID);
					decompress = new Decompress(photosFileName);
					for (int i = 0; i < contactListFromServer.size(); i++) {
						if (isCancelled) {
							return "FAIL";
						}
						ContactDetails contactDetails = contactListFromServer
								.get(i);
						boolean proceedToUpdate = false;
						// true when the contact already has a raw contact on this device
						boolean rawContactFound = false;
						String rawid = "";
						boolean isInsertRaw = true;
						// With dedup on, contacts merge into existing raw contacts only when the
						// server device id matches the one passed in. Otherwise they merge only
						// when the download path contains this device's model and id. In all other
						// cases new raw contacts are inserted.
						if (dedup.equalsIgnoreCase("yes")) {
							if (settings.getString("device_id_byserver",
									"").equalsIgnoreCase(deviceID))
								isInsertRaw = false;
							else
								isInsertRaw = true;
						} else {
							if (downloadPath.contains(Utility
									.getdeviceModel_deviceId(mContext)))
								isInsertRaw = false;
						}

						if (!isInsertRaw) {

							Cursor cursorraw = null;
							try {
								cursorraw = mContext.getContentResolver()
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] { "raw_contact_id" },
												"contact_id == ?",
												new String[] { String.valueOf(contactDetails.getContactID()) },
												null);
								// If no raw contact exists for the stored contact id, a new one is
								// inserted. Otherwise the first raw_contact_id found is the target
								// for the updates.
								if (cursorraw == null
										|| cursorraw.getCount() <= 0) {
									proceedToUpdate = insertRawcontact(contactDetails);
								} else {
									rawContactFound = true;
									cursorraw.moveToFirst();
									rawid = cursorraw
											.getString(cursorraw
													.getColumnIndex("raw_contact_id"));
									proceedToUpdate = true;
								}
							} catch (Exception e) {
								

								e.printStackTrace();
								// If the lookup throws, the updates still run, but with
								// rawContactFound false and an empty rawid.
								proceedToUpdate = true;
							} finally {
								if (cursorraw != null)
									cursorraw.close();
								cursorraw = null;
							}
						} else {
							proceedToUpdate = insertRawcontact(contactDetails);
						}
						if (proceedToUpdate) {
							updateName(contactDetails, rawContactFound, rawid);
							updateEmail(contactDetails, rawContactFound, rawid);
							updatePhone(contactDetails, rawContactFound, rawid);
							updateIMs(contactDetails, rawContactFound, rawid);
							updateNote(contactDetails, rawContactFound, rawid);
							updateAddress(contactDetails, rawContactFound, rawid);
							updateOrganizations(contactDetails, rawContactFound,
									rawid);
							updateWebsites(contactDetails, rawContactFound, rawid);
							updateNicknames(contactDetails, rawContactFound, rawid);
							updatePhotos(contactDetails, rawContactFound, rawid);
						}
						// Operations are applied in batches of at most CONTACT_XML_SIZE. Whenever
						// 400 or more are pending, or the last contact has been queued, the first
						// 400 are applied and the rest carry over. For example, 430 pending on the
						// last contact sends 400 now and the remaining 30 in the finally block
						// below.
						count = updateContacts.size();
						if (count >= CONTACT_XML_SIZE
								|| i == contactListFromServer.size() - 1) {
							ArrayList<ContentProviderOperation> newList = new ArrayList<ContentProviderOperation>();
							try {
								int contactsSize = updateContacts.size();
								// Everything past index CONTACT_XML_SIZE is copied out first, so
								// it survives even when applyBatch throws.
								for (int k = CONTACT_XML_SIZE; k < contactsSize; k++) {
									newList.add(updateContacts.get(k));
								}
								if (count > CONTACT_XML_SIZE) {
									List<ContentProviderOperation> contentUpdator = new ArrayList<ContentProviderOperation>();
									contentUpdator.addAll(updateContacts
											.subList(0, CONTACT_XML_SIZE));
									updateContacts = new ArrayList<ContentProviderOperation>(
											contentUpdator);
								}
								mContext.getContentResolver().applyBatch(
										ContactsContract.AUTHORITY,
										(ArrayList<ContentProviderOperation>) updateContacts);

							} catch (Exception e) {
								// a failed batch is skipped; the remaining operations are kept below
							} finally {
								// The carried-over operations become the pending list, whether or
								// not the batch above succeeded.
								updateContacts = newList;
								try {
									if (i == contactListFromServer.size() - 1
											&& updateContacts.size() > 0)
										mContext.getContentResolver()
												.applyBatch(
														ContactsContract.AUTHORITY,
														(ArrayList<ContentProviderOperation>) updateContacts);

								} catch (Exception e2) {

								}
							}

						}
					}
				}

				// Only a download under a Contacts folder is cleaned up. This removes the XML and
				// the whole download directory, including the decompressed photos.
				if (downloadPath.indexOf("Contacts") != -1) {// Remove
															// decompressed
															// files
					xmlFileToBeRestored.delete();
					deleteRecursive(new File(downloadPath));

				}
			} catch (Exception e) {
				AppLogger.log(mContext, "restoreContacts  Exception in restoreContacts() ::" + Utility.getStackTrace(e));
				e.printStackTrace();
			}

			// Once the XML has downloaded, an exception while restoring is only logged, and the
			// method still reports SUCCESS.
			return "SUCCESS";

		}
		AppLogger.log(mContext ,"restoreContacts  restoreContacts() else block ::" + finalResult);
		return finalResult;
	}

}
