package com.dordero.android.localbackup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import com.encryptiondemo.CryptLib;

import app.localbackup.ServiceBinder;
import app.util.AppUtils;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Restores files from the Wi-Fi drive to the phone. The queue is the local-backup download table: rows with
 * status "new" (source SMB path, destination folder, file name), queued by LocalBackupRestoreTask,
 * DownloadHelperTask and WifiDriveListingActivity. One file is copied at a time; while it is copied its row
 * is "started", afterwards "finished" (or "failed"); when the queue is done, those rows leave the table. Files are stored on the drive encrypted chunk by chunk (see
 * LocalBackupUploadHandler) and are decrypted on the way; the phone-data archives are copied as they are. Progress goes out as the local broadcast
 * "com.dordero.intent.action.idrive.LOCAL_DOWNLOAD_PROGRESS" (extras "path", "progress": 0-100, -1 on
 * failure), and every change of the service state as "com.dordero.android.localbackup.LocalBackupDownloadService".
 * The drive listing binds to it to show and cancel downloads. When the queue is done, a notice counts the files
 * restored; it opens the listing at the folder of the last one.
 */
public class LocalBackupDownloadService extends Service {

	public static final String ACTION_PROGRESS = "com.dordero.intent.action.idrive.LOCAL_DOWNLOAD_PROGRESS";
	public static final String ACTION_STATUS = "com.dordero.android.localbackup.LocalBackupDownloadService";

	/** Source path of the file being copied, "" when none. */
	public static volatile String currentDownloadPath = "";

	private final IBinder binder = new ServiceBinder<LocalBackupDownloadService>(this);
	private LocalBackupDownloadInfoDB downloadDB;
	private Thread worker;
	private volatile int currentProgress = 0;
	private volatile boolean cancelCurrent = false;
	private volatile boolean cancelAll = false;

	@Override
	public void onCreate() {
		super.onCreate();
		downloadDB = new LocalBackupDownloadInfoDB(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			cancelAll = false;
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						downloadQueue();
					}
				}, "LocalBackupDownload");
				worker.start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		cancelAll = true;
		cancelCurrent = true;
		super.onDestroy();
	}

	/** Stops the copy of the given file if it is the current one; its queue row is removed by the caller. */
	public void cancelDownload(String path) {
		if (path != null && path.equals(currentDownloadPath)) {
			cancelCurrent = true;
		}
	}

	/** Stops the current copy and the queue. */
	public void cancelAllDownloads() {
		cancelAll = true;
		cancelCurrent = true;
	}

	/** "started" for the file being copied, else the status of its queue row, or "not in queue". */
	public String getDownloadStatus(String path) {
		if (path != null && path.equals(currentDownloadPath)) {
			return "started";
		}
		String status = downloadDB.getDownloadFileStatus(path);
		return status == null ? "not in queue" : status;
	}

	/** Percentage copied of the given file: the live value for the current file, "100" once finished. */
	public String getDownloadProgress(String path) {
		if (path != null && path.equals(currentDownloadPath)) {
			return String.valueOf(currentProgress);
		}
		return "finished".equals(downloadDB.getDownloadFileStatus(path)) ? "100" : "0";
	}

	private void downloadQueue() {
		sendStatus();
		int restored = 0;
		String lastRestored = null;
		try {
			while (!cancelAll) {
				String srcPath;
				synchronized (this) {
					// decided under the lock onStartCommand takes: a start after this sees no worker and starts one
					srcPath = downloadDB.getNextDownloadFilePath("new");
					if (srcPath == null) {
						worker = null;
						// the queue is done: its rows leave the table, which the listing counts as restores running
						downloadDB.deleteDownloadedTableDataForStatus("finished");
						downloadDB.deleteDownloadedTableDataForStatus("failed");
						if (restored > 0) notifyRestored(restored, lastRestored);
						break;
					}
				}
				currentProgress = 0;
				cancelCurrent = false;
				currentDownloadPath = srcPath;
				setRowStatus(srcPath, "started");
				sendStatus();
				boolean done = downloadFile(srcPath);
				if (cancelCurrent || cancelAll) {
					// The caller removed the row; a row still "started" goes back to the queue.
					if ("started".equals(downloadDB.getDownloadFileStatus(srcPath))) {
						setRowStatus(srcPath, "new");
					}
				} else {
					setRowStatus(srcPath, done ? "finished" : "failed");
					if (done) {
						restored++;
						lastRestored = srcPath;
					}
				}
				sendProgress(srcPath, done ? 100 : -1);
				currentDownloadPath = "";
				sendStatus();
			}
		} finally {
			currentDownloadPath = "";
			sendStatus();
			synchronized (this) {
				if (worker == null || worker == Thread.currentThread()) {
					stopSelf();
				}
			}
		}
	}

	/** The restore's notice: the count of files restored; a tap opens the listing at the folder of the last one. */
	private void notifyRestored(int restored, String lastPath) {
		String folder = lastPath.substring(0, lastPath.lastIndexOf('/'));
		Intent open = new Intent(this, WifiDriveListingActivity.class).putExtra("fromlocaldownloadnotification", true)
				.putExtra("currentpath", folder.substring(0, folder.lastIndexOf('/') + 1)).putExtra("foldername", folder.substring(folder.lastIndexOf('/') + 1));
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		AppUtils.createQuietNotificationChannel(manager, "435264", "Restore");
		manager.notify(1122, new NotificationCompat.Builder(this, "435264").setSmallIcon(R.drawable.idrive_logo_ticker)
				.setContentTitle(getString(R.string.idrivewifi_name)).setContentText(restored + getString(R.string.files_downloaded)).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 1122, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
	}

	/** Copies one file from the drive to its destination folder through a temporary file. */
	private boolean downloadFile(String srcPath) {
		String destDir = downloadDB.getDownloadDestinationPath(srcPath);
		String fileName = downloadDB.getDownloadFilename(srcPath);
		if (destDir == null || fileName == null) {
			return false;
		}
		SharedPreferences prefs = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,
				prefs.getString("wifidevice_username", "admin"), prefs.getString("wifidevice_password", ""));

		File dir = new File(destDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		File target = new File(dir, fileName);
		File temp = new File(dir, fileName + ".temp");
		InputStream in = null;
		OutputStream out = null;
		try {
			SmbFile source = new SmbFile(srcPath, auth);
			long total = source.length();
			in = new SmbFileInputStream(source);
			out = new FileOutputStream(temp);
			// Backed-up files are stored encrypted chunk by chunk; the phone-data archives are stored as they are.
			Cipher cipher = isDataArchive(fileName) ? null
					: CryptLib.getCipher(Cipher.DECRYPT_MODE, prefs.getString("keyForEncryption", "YOUR_ENCRYPTION_KEY"),
							prefs.getString("IVValue", "YOUR_INIT_VECTOR"));
			byte[] buffer = new byte[cipher == null ? 64 * 1024 : CryptLib.ENCRYPTED_CHUNK_SIZE];
			long copied = 0;
			int lastSent = -1;
			int read;
			while ((read = readChunk(in, buffer)) > 0) {
				if (cancelCurrent || cancelAll) {
					return false;
				}
				if (cipher == null) {
					out.write(buffer, 0, read);
				} else {
					out.write(cipher.doFinal(buffer, 0, read));
				}
				copied += read;
				currentProgress = total > 0 ? (int) (copied * 100 / total) : 0;
				if (currentProgress != lastSent && currentProgress < 100) {
					lastSent = currentProgress;
					sendProgress(srcPath, currentProgress);
				}
			}
			out.close();
			out = null;
			if (target.exists()) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				return false;
			}
			currentProgress = 100;
			return true;
		} catch (IOException | GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/** contacts.zip, events.zip, sms.zip and calllogs.zip hold phone data and are not encrypted. */
	private static boolean isDataArchive(String fileName) {
		return fileName.equalsIgnoreCase("contacts.zip") || fileName.equalsIgnoreCase("events.zip")
				|| fileName.equalsIgnoreCase("sms.zip") || fileName.equalsIgnoreCase("calllogs.zip");
	}

	/** Fills the buffer as far as the stream allows; returns the bytes read, 0 at the end. */
	private static int readChunk(InputStream in, byte[] buffer) throws IOException {
		int filled = 0;
		while (filled < buffer.length) {
			int read = in.read(buffer, filled, buffer.length - filled);
			if (read == -1) {
				break;
			}
			filled += read;
		}
		return filled;
	}

	private void setRowStatus(String srcPath, String status) {
		ContentValues cv = new ContentValues();
		cv.put("localbackupdownloadfilestatus", status);
		downloadDB.updateFileDetails(cv, srcPath);
	}

	private void sendProgress(String path, int progress) {
		Intent intent = new Intent(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("path", path);
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	private void sendStatus() {
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_STATUS));
	}
}
