/*
 * Copies one queued local file to an SMB share and reports the outcome to the owning upload
 * service. run loads the preference file, startUploadProcess looks up the file's queue entry,
 * upload checks the source, and copyToWifiDrive builds the stored name and encrypts the file chunk
 * by chunk into a .temp file. copyToWifiDrive then renames that file, records it in the local
 * tables and starts a thread that pushes a thumbnail. Each step returns a status string
 * ("SUCCESS", "ERROR", "SMBERROR", "SMBAUTHERROR", "fail", "" or null), which
 * completeUploadProcess turns into service callbacks and preference flags. The isCancel flag is
 * set from other threads through setCancelled or cancelUpload, and the copy loops read it between
 * chunks.
 */
package com.dordero.android.localbackup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.encryptiondemo.CryptLib;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * One instance handles one path; as a Runnable it can run on a worker thread, and run ends by
 * lowering the service's active-upload count.
 */
public class LocalBackupUploadHandler implements Runnable {
	private LocalBackupUploadService service;
	private Looper looper;
	/**
	 * volatile because setCancelled or cancelUpload write it from another thread while the copy
	 * loop reads it once per 1 MiB chunk.
	 */
	private volatile boolean isCancel = false;
	/**
	 * Queue-entry details for path, handed to onUploadFailed and cleared by finish.
	 */
	private HashMap<String, String> fileDetails = null;
	private String path = "";
	/**
	 * Set from the queue entry's upload path and passed to onUploadCompleted; the local variable
	 * of the same name in the copy methods is a separate, share-side path.
	 */
	private String selectedDrivePath = "";
	private String strImageName = "";
	/**
	 * Refreshed in upload when a missing source is dropped from the queue.
	 */
	private int uploadFileCount = 0;
	/**
	 * Loaded at the start of run; completeUploadProcess edits it, so it must be set before that
	 * call.
	 */
	private volatile SharedPreferences settings_log_count = null;

	public LocalBackupUploadHandler(String path, LocalBackupUploadService obj) {
		this.path = path;
		this.service = obj;
	}

	@Override
	public void run() {
		settings_log_count = this.service.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		// Order matters: the preferences must be loaded before the status is handled, and the
		// active-upload count drops only after the callbacks have fired.
		this.startUploadProcess();
		this.service.decrementActiveUploads();
		finish();
	}

	/** Stops the copy at the next chunk; the partly written file is removed. */
	public void setCancelled(boolean cancel) {
		isCancel = cancel;
	}

	/**
	 * Releases the per-upload state once the service has been told the outcome; looper is quit
	 * only when one has been set.
	 */
	private void finish() {
		if (looper != null)
			looper.quit();
		looper = null;
		fileDetails = null;

	}

	/**
	 * Marks the path as started with the service, and turns any exception from the lookup or copy
	 * into a null status so that completeUploadProcess still runs and reports a failure.
	 */
	private void startUploadProcess() {
		String apistatus;

		this.service.setUploadStatus(path, "started");
		String strFilePath = path;

		try {
			apistatus = sendFileToServer(strFilePath);

		} catch (Exception ex) {
			apistatus = null;
			ex.getStackTrace();
		}

		completeUploadProcess(apistatus);
	}

	/**
	 * Looks the path up in the local upload table. When no entry comes back, the status stays "",
	 * which completeUploadProcess handles like a stop: unless a pause cancelled it, the path is
	 * removed from the queue.
	 */
	private String sendFileToServer(String strFilePath) throws IOException, Exception {
		String status = "";
		selectedDrivePath = "";
		HashMap<String, String> fileDetailsForUpload = Utility.getFileDetailsForUpload_local(
				this.service.getApplicationContext(), strFilePath, "2");

		fileDetails = fileDetailsForUpload;
		if (fileDetails != null) {
			strImageName = fileDetails.get("filename");
			selectedDrivePath = fileDetails.get("uploadpath");
			String filesize = fileDetails.get("filesize");
			String filemimetypename = fileDetails.get("uploadfilemime");
			// filesize here is the size recorded in the table; the stored name is built from the
			// length read from disk instead.
			status = upload(selectedDrivePath, strFilePath, filesize, strImageName, filemimetypename);
		}
		return status;
	}

	/**
	 * Returns null after removing the path from the queue when the source is gone, unreadable or
	 * not a regular file, and returns "fail" if the copy throws. Both reach the last failure
	 * branch of completeUploadProcess.
	 */
	private String upload(String strPath, String strFilePath, String filesize, String strImageName,
			String filemimetypename) {
		String status = "fail";

		File sourceFile = new File(strFilePath);

		try {
			if (!sourceFile.exists() || !sourceFile.canRead() || !sourceFile.isFile()) {
				Utility.removeFileFromUploadTable_local(this.service.getApplicationContext(), strFilePath);
				uploadFileCount = Utility.getFilesForUploadCount_local_0or2status(this.service
						.getApplicationContext());
				return null;
			}

			// The fourth argument, the current on-disk length, is what goes into the stored name;
			// the table size arrives as uploadFileSize.
			status = copyToWifiDrive(sourceFile, strImageName,
					strFilePath, sourceFile.length() + "",
					strPath, filesize, filemimetypename);

		} catch (Exception e) {

		}
		return status;
	}

	/**
	 * Uploads without encryption, with the same folder, temp-file, table and thumbnail steps as
	 * copyToWifiDrive. The split at the last dot is unconditional here, and thumbnails are copied
	 * as plain PNG bytes.
	 */
	private String copyToWifiDrive_withoutEncryption(File sourceFile, String strImageName, String strFilePath,
			String filesize, String strPath, String uploadFileSize, String mimetypeid) throws IOException {

		SmbFile uploadFile = null;
		OutputStream os = null;
		FileInputStream fis = null;
		try {
			SharedPreferences settings = this.service.getApplicationContext().getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			String wifiDriveServerUserName = settings.getString("wifidevice_username", "admin");
			String wifiDriveServerpwd = settings.getString("wifidevice_password", "");
			String accountServerusername = settings.getString("username", "");
			String wifiDriveRootPath = settings.getString("wifidriverootpath", null);
			String encodedtxt = null;

			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, wifiDriveServerUserName,
					wifiDriveServerpwd);

			String originalImageName = strImageName;
			// For a name without a dot, lastIndexOf gives -1 and substring(0, -1) throws; the
			// outer catch then returns "ERROR".
			String strFilename = strImageName.substring(0, strImageName.lastIndexOf("."));
			String extension = strImageName.substring(strImageName.lastIndexOf(".") + 1);

			// Example: photo.jpg with length 2048 becomes photo_2048.jpg, or photo_2048_<hash>.jpg
			// for type "3".
			if (mimetypeid.equals("3")) {
				encodedtxt = String.valueOf((Utility.getFileLMD(strFilePath) + filesize + strImageName).hashCode());
				strImageName = strFilename + "_" + filesize + "_" + encodedtxt + "." + extension;

			} else
				strImageName = strFilename + "_" + filesize + "." + extension;

			// The destination folder is the root, then the account user name, then the queue's
			// upload path; mkdirs creates any missing levels.
			SmbFile idrivefolder = new SmbFile(wifiDriveRootPath + "/" + accountServerusername + strPath,
					auth);
			if (!idrivefolder.exists())
				idrivefolder.mkdirs();

			String selectedDrivePath = idrivefolder.getCanonicalPath();

			if (!selectedDrivePath.endsWith("/"))
				selectedDrivePath = selectedDrivePath + "/";

			String sfcanoicalpath = selectedDrivePath;

			SmbFile checkfileexist = new SmbFile(selectedDrivePath + strImageName, auth);

			// The name encodes the size, plus a hash for type "3", so a match is taken as the same
			// content and the copy is skipped.
			if (!checkfileexist.exists()) {
				// Data goes to <original name>.temp and is renamed only after the last chunk, so
				// an interrupted copy never leaves a file under the final name that the existence
				// check would later accept.
				uploadFile = new SmbFile(selectedDrivePath + originalImageName + ".temp", auth);

				if (!uploadFile.exists()) {
					uploadFile.createNewFile();
				} else {
					uploadFile.delete();
					uploadFile.createNewFile();
				}

				int byteRead = 0;
				byte[] buffer = new byte[1048576];
				fis = new FileInputStream(sourceFile);

				os = new SmbFileOutputStream(uploadFile);

				// read returns -1 at end of file, which ends the loop; an empty source therefore
				// yields an empty temp file that is still renamed.
				while ((byteRead = fis.read(buffer)) > 0) {

					if (!isCancel) {
						os.write(buffer, 0, byteRead);
					} else {
						fis.close();
						os.close();
						try {
							fis.close();
							os.close();
							if (uploadFile.exists())
								uploadFile.delete();
							this.service.uploading = false;
							this.service.currentPath = "";

						} catch (Exception ex) {
							Log.e("outputFile", uploadFile.getName());
							ex.printStackTrace();
						}
						return "";
					}

				}

				uploadFile.renameTo(new SmbFile(selectedDrivePath + strImageName, auth));

				// Status "1" marks the queue entry as done for this upload path.
				Utility.UpdateFileDetailsInUploadTable_local(this.service.getApplicationContext(), strFilePath, "1",
						strPath);

				String absFilePath = selectedDrivePath + strImageName;

				if (mimetypeid.equals("3"))
					Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
							encodedtxt, accountServerusername);
				else
					Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
							filesize, accountServerusername);

				final String path = strFilePath;
				final String destFolderPath = sfcanoicalpath;
				final String thumbName = strImageName;
				// The thumbnail is built on its own thread after the copy, so the status returns
				// without waiting; thumbnail errors are only logged and never change the result.
				Thread mThread = new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap = null;
						if (mimetypeid.equals("0") || mimetypeid.equals("1")) {
							if (mimetypeid.equals("0")) {
								try {
									String id = Utility.getImageIDFromPath(service.getApplicationContext(), path);
									bitmap = MediaStore.Images.Thumbnails.getThumbnail(service
											.getApplicationContext().getContentResolver(), Integer.parseInt(id),
											MediaStore.Images.Thumbnails.MINI_KIND, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (mimetypeid.equals("1")) {
								try {
									String videoId = Utility.getVideoID(service.getApplicationContext(), path);
									bitmap = MediaStore.Video.Thumbnails.getThumbnail(service
											.getApplicationContext().getContentResolver(),
											Integer.parseInt(videoId), MediaStore.Images.Thumbnails.MINI_KIND, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (bitmap != null) {
								try {
									SmbFile thumbfolderpath = new SmbFile(destFolderPath + "idrive.thumbs", auth);
									if (!thumbfolderpath.exists())
										thumbfolderpath.mkdir();
									String thumbfolderpathcanonicalPath = thumbfolderpath.getCanonicalPath();
									if (!thumbfolderpathcanonicalPath.endsWith("/"))
										thumbfolderpathcanonicalPath = thumbfolderpathcanonicalPath + "/";
									SmbFile thumbfile = new SmbFile(thumbfolderpathcanonicalPath + thumbName, auth);
									if (!thumbfile.exists())
										thumbfile.createNewFile();

									File localOutputPath = new File(Utility.getLocalPath("sms",
											service.getApplicationContext()));
									if (!localOutputPath.exists())
										localOutputPath.mkdirs();

									File nomediafilepath = new File(localOutputPath, ".nomedia");
									if (!nomediafilepath.exists()) {
										try {
											nomediafilepath.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									localOutputPath = new File(localOutputPath, thumbName);
									if (!localOutputPath.exists())
										localOutputPath.createNewFile();
									else {
										localOutputPath.delete();
										localOutputPath.createNewFile();
									}

									FileOutputStream fos = new FileOutputStream(localOutputPath);
									if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
										fos.close();
										FileInputStream fisthumb = new FileInputStream(localOutputPath);
										SmbFileOutputStream thumbos = new SmbFileOutputStream(thumbfile);
										byte[] data = new byte[1048576];
										int read = 0;
										while ((read = fisthumb.read(data)) > 0) {
											thumbos.write(data, 0, read);
										}
										fisthumb.close();
										thumbos.close();

										localOutputPath.delete();
									}

								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (SmbException e) {
									e.printStackTrace();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (UnknownHostException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				mThread.start();

				return "SUCCESS";
			}

			// already on the drive: only record it
			Utility.UpdateFileDetailsInUploadTable_local(this.service.getApplicationContext(), strFilePath, "1",
					strPath);

			String absFilePath = selectedDrivePath + strImageName;

			if (mimetypeid.equals("3"))
				Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
						encodedtxt, accountServerusername);
			else
				Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
						filesize, accountServerusername);

			this.service.uploading = false;
			this.service.currentPath = "";

			return "SUCCESS";

		} catch (SmbAuthException smbae) {
			return "SMBAUTHERROR";
		} catch (SmbException smbe) {
			return "SMBERROR";
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (os != null)
					os.close();
				if (uploadFile != null && uploadFile.exists())
					uploadFile.delete();
				this.service.uploading = false;
				this.service.currentPath = "";

			} catch (Exception ex) {
				Log.e("outputFile", uploadFile.getName());
				ex.printStackTrace();
			}
		}
		return "ERROR";
	}

	/**
	 * Encrypting upload used by upload. It builds the stored name and does no copy when that name
	 * already exists on the share; otherwise it encrypts the source into a .temp file, renames it,
	 * records it in both tables and starts the thumbnail thread. Returns "SUCCESS", "" on cancel,
	 * "SMBAUTHERROR", "SMBERROR" or "ERROR".
	 */
	private String copyToWifiDrive(File sourceFile, String strImageName, String strFilePath, String filesize,
			String strPath, String uploadFileSize, String mimetypeid) throws IOException {

		SmbFile uploadFile = null;
		OutputStream os = null;
		FileInputStream fis = null;
		try {
			SharedPreferences settings = this.service.getApplicationContext().getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			String wifiDriveServerUserName = settings.getString("wifidevice_username", "admin");
			String wifiDriveServerpwd = settings.getString("wifidevice_password", "");
			String accountServerusername = settings.getString("username", "");
			String wifiDriveRootPath = settings.getString("wifidriverootpath", null);
			// Only the UTF-8 bytes of these two strings are used, cut or zero-padded to AES sizes
			// further down.
			String lockedkeyforEncryption = settings.getString("keyForEncryption", "YOUR_ENCRYPTION_KEY");
			String lockedInitVector = settings.getString("IVValue", "YOUR_INIT_VECTOR");
			String encodedtxt = null;
			Cipher encryptcipher = null;

			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, wifiDriveServerUserName,
					wifiDriveServerpwd);

			String strFilename = strImageName;
			// Despite the names, extension holds what Utility.getMimeTypeFromExtension returns,
			// and mime holds the text after the last dot, or "" when there is no dot.
			String extension = Utility.getMimeTypeFromExtension(strImageName);
			String mime = strImageName.lastIndexOf(".") >= 0
					? strImageName.substring(strImageName.lastIndexOf(".") + 1) : "";

			// The suffix is stripped only when one exists, so names without a dot keep their full
			// text.
			if (!mime.isEmpty())
				strImageName = strImageName.substring(0, strImageName.lastIndexOf("."));

			// Examples with length 2048: photo.jpg gives photo_2048.jpg, or photo_2048_<hash>.jpg
			// as type "3". A dotless type "3" name whose lookup returns "text/plain" gives
			// name_2048_<hash>.plain, and one with an empty lookup gives name_2048_<hash>.
			if (mimetypeid.equals("3")) {
				// the stored name carries a hash of last-modified date, size and original name
				encodedtxt = String.valueOf((Utility.getFileLMD(strFilePath) + filesize + strFilename).hashCode());
				if (mime.isEmpty()) {
					if (!extension.isEmpty())
						strImageName = strImageName + "_" + filesize + "_" + encodedtxt + "."
								+ extension.substring(extension.lastIndexOf("/") + 1);
					else
						strImageName = strImageName + "_" + filesize + "_" + encodedtxt;
				} else
					strImageName = strImageName + "_" + filesize + "_" + encodedtxt + "." + mime;
			} else {
				if (mime.isEmpty())
					strImageName = strImageName + "_" + filesize;
				else
					strImageName = strImageName + "_" + filesize + "." + mime;
			}

			SmbFile idrivefolder = new SmbFile(wifiDriveRootPath + "/" + accountServerusername + strPath,
					auth);

			if (!idrivefolder.exists())
				idrivefolder.mkdirs();

			String selectedDrivePath = idrivefolder.getCanonicalPath();

			if (!selectedDrivePath.endsWith("/"))
				selectedDrivePath = selectedDrivePath + "/";

			final String sfcanoicalpath = selectedDrivePath;

			// Because the stored name carries the size, plus a hash for type "3", a match is
			// treated as this file already uploaded: nothing is written and the entry is only
			// recorded.
			SmbFile checkfileexist = new SmbFile(selectedDrivePath + strImageName, auth);

			if (checkfileexist.exists()) {

				Utility.UpdateFileDetailsInUploadTable_local(this.service.getApplicationContext(), strFilePath, "1",
						strPath);

				String absFilePath = selectedDrivePath + strImageName;
				if (mimetypeid.equals("3"))
					Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
							encodedtxt, accountServerusername);
				else
					Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
							filesize, accountServerusername);

				this.service.uploading = false;
				this.service.currentPath = "";

				return "SUCCESS";
			}

			// The cipher settings come from CryptLib; either lookup failure returns "ERROR" before
			// anything is written to the share.
			try {
				encryptcipher = CryptLib.getCipherInstance();
			} catch (NoSuchAlgorithmException e) {
				return "ERROR";
			} catch (NoSuchPaddingException e) {
				return "ERROR";
			}

			if (encryptcipher == null) {
				this.service.uploading = false;
				this.service.currentPath = "";
				return "ERROR";
			}

			// The key is fixed at 32 bytes (AES-256) and the IV at 16. Up to that many UTF-8 bytes
			// of each string are copied and the rest stays zero: a 10-byte key string fills bytes
			// 0 to 9, while a 40-byte one is cut to its first 32.
			byte[] keyBytes = new byte[32];
			byte[] ivBytes = new byte[16];
			int klen = lockedkeyforEncryption.getBytes("UTF-8").length;

			// klen and ivlen end up as the smaller of the string's byte length and the array
			// length, which keeps arraycopy inside both arrays.
			if (lockedkeyforEncryption.getBytes("UTF-8").length <= keyBytes.length)
				klen = lockedkeyforEncryption.getBytes("UTF-8").length;
			else
				klen = keyBytes.length;

			int ivlen = lockedInitVector.getBytes("UTF-8").length;
			if (lockedInitVector.getBytes("UTF-8").length <= ivBytes.length)
				ivlen = lockedInitVector.getBytes("UTF-8").length;
			else
				ivlen = ivBytes.length;

			System.arraycopy(lockedkeyforEncryption.getBytes("UTF-8"), 0, keyBytes, 0, klen);

			System.arraycopy(lockedInitVector.getBytes("UTF-8"), 0, ivBytes, 0, ivlen);

			encryptcipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(
					ivBytes));

			// The temp name uses the full original name, e.g. photo.jpg.temp, which is never the
			// stored name, so the existence check above cannot match a half-written file.
			uploadFile = new SmbFile(selectedDrivePath + strFilename + ".temp", auth);

			if (!uploadFile.exists()) {
				uploadFile.createNewFile();
			} else {
				uploadFile.delete();
				uploadFile.createNewFile();
			}

			int byteRead = 0;
			byte[] buffer = new byte[1048576];
			fis = new FileInputStream(sourceFile);

			os = new SmbFileOutputStream(uploadFile);

			// Each chunk of up to 1 MiB goes through its own doFinal, which resets the cipher to
			// its initialised key and IV. The stored file is therefore a run of separately
			// finished cipher outputs, one per read, and has to be decrypted at those chunk
			// boundaries.
			while ((byteRead = fis.read(buffer)) > 0) {

				if (!isCancel) {

					os.write(encryptcipher.doFinal(buffer, 0, byteRead));

				} else {
					// The partial temp file is deleted and "" returned, which
					// completeUploadProcess uses to either keep or drop the queue entry.
					fis.close();
					os.close();
					try {
						fis.close();
						os.close();
						if (uploadFile.exists())
							uploadFile.delete();
						this.service.uploading = false;
						this.service.currentPath = "";

					} catch (Exception ex) {
						Log.e("outputFile", uploadFile.getName());
						ex.printStackTrace();
					}
					return "";
				}
			}

			// The rename happens only after every chunk has been written, so the final name
			// appears only once the whole file is in place.
			uploadFile.renameTo(new SmbFile(selectedDrivePath + (strImageName), auth));

			// The queue entry is marked "1", then the drive-info table gets the full share path
			// with the hash for type "3" or the size otherwise.
			Utility.UpdateFileDetailsInUploadTable_local(this.service.getApplicationContext(), strFilePath, "1",
					strPath);

			String absFilePath = selectedDrivePath + strImageName;
			if (mimetypeid.equals("3"))
				Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath,
						encodedtxt, accountServerusername);
			else
				Utility.insertDataToLocalDriveInfoTable(this.service.getApplicationContext(), absFilePath, filesize,
						accountServerusername);

			final String path = strFilePath;
			final String destFolderPath = sfcanoicalpath;
			final String thumbName = strImageName;
			// The thread encrypts thumbnails with the same cipher object as the copy, and it
			// starts only after the copy loop is finished with it.
			final Cipher thumbCipher = encryptcipher;
			// Only images ("0") and videos ("1") get a thumbnail. The media store's MINI_KIND
			// bitmap is written as PNG to a local folder marked .nomedia, so the media scanner
			// skips it, then copied encrypted per chunk into a thumbs folder beside the stored
			// file under the stored name, and the local copy is deleted.
			Thread mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					Bitmap bitmap = null;
					if (mimetypeid.equals("0") || mimetypeid.equals("1")) {
						if (mimetypeid.equals("0")) {
							try {

								String id = Utility.getImageIDFromPath(service.getApplicationContext(), path);
								bitmap = MediaStore.Images.Thumbnails.getThumbnail(service.getApplicationContext()
										.getContentResolver(), Integer.parseInt(id),
										MediaStore.Images.Thumbnails.MINI_KIND, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (mimetypeid.equals("1")) {
							try {
								String videoId = Utility.getVideoID(service.getApplicationContext(), path);
								bitmap = MediaStore.Video.Thumbnails.getThumbnail(service.getApplicationContext()
										.getContentResolver(), Integer.parseInt(videoId),
										MediaStore.Images.Thumbnails.MINI_KIND, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (bitmap != null) {
							try {
								SmbFile thumbfolderpath = new SmbFile(destFolderPath + "idrive.thumbs", auth);
								if (!thumbfolderpath.exists())
									thumbfolderpath.mkdir();
								String thumbfolderpathcanonicalPath = thumbfolderpath.getCanonicalPath();

								if (!thumbfolderpathcanonicalPath.endsWith("/"))
									thumbfolderpathcanonicalPath = thumbfolderpathcanonicalPath + "/";
								SmbFile thumbfile = new SmbFile(thumbfolderpathcanonicalPath + thumbName, auth);
								if (!thumbfile.exists())
									thumbfile.createNewFile();

								File localOutputPath = new File(Utility.getLocalPath("local",
										service.getApplicationContext()));
								if (!localOutputPath.exists())
									localOutputPath.mkdirs();

								File nomediafilepath = new File(localOutputPath, ".nomedia");
								if (!nomediafilepath.exists()) {
									try {
										nomediafilepath.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								// An old local file of the same name is replaced, so the PNG is
								// written into an empty file.
								localOutputPath = new File(localOutputPath, thumbName);
								if (!localOutputPath.exists())
									localOutputPath.createNewFile();
								else {
									localOutputPath.delete();
									localOutputPath.createNewFile();
								}

								FileOutputStream fos = new FileOutputStream(localOutputPath);
								try {
									if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
										fos.close();

										FileInputStream fis = new FileInputStream(localOutputPath);
										SmbFileOutputStream thumbos = null;
										try {
											thumbos = new SmbFileOutputStream(thumbfile);
											int read = 0;
											byte[] data = new byte[1048576];

											while ((read = fis.read(data)) > 0) {
												thumbos.write(thumbCipher.doFinal(data, 0, read));
											}
										} finally {
											fis.close();
											if (thumbos != null)
												thumbos.close();
										}

										localOutputPath.delete();
									}
								} finally {
									fos.close();
								}

							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (SmbException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IllegalBlockSizeException e) {
								e.printStackTrace();
							} catch (BadPaddingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			mThread.start();

			return "SUCCESS";

		} catch (SmbAuthException smbae) {
			return "SMBAUTHERROR";
		} catch (SmbException smbe) {
			// Sharing-violation and already-exists messages are not reported as "SMBERROR":
			// control falls through the finally block and the method returns "ERROR".
			if (!smbe.getMessage().contains("The process cannot access the file because it is being used by another process")
					&& !smbe.getMessage().contains("file already exists"))
				return "SMBERROR";
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (os != null)
					os.close();
				if (uploadFile != null && uploadFile.exists())
					uploadFile.delete();
				this.service.uploading = false;
				this.service.currentPath = "";

			} catch (Exception ex) {
				Log.e("outputFile", uploadFile.getName());
				ex.printStackTrace();
			}
		}
		return "ERROR";
	}

	/**
	 * Maps the status to callbacks: "" is a stop, "SMBAUTHERROR" and "SMBERROR" set a preference
	 * flag unless cancelled, "ERROR" only reports, "SUCCESS" updates progress and reports
	 * completion, and null or "fail" go to the last branch.
	 */
	private void completeUploadProcess(String apistatus) {

		// An empty status comes from a cancel inside a copy loop or from a missing queue entry.
		if (apistatus != null && apistatus.equalsIgnoreCase("")) {
			// stopped by a pause (low battery, storage gone): the file stays queued for the restart
			if (isCancel && this.service.isPaused())
				Utility.UpdateFileDetailsInUploadTable_local_temp(this.service.getApplicationContext(), path, "0");
			else
				Utility.removeFileFromUploadTable_local(this.service.getApplicationContext(), path);
			// Both outcomes are still reported through onUploadFailed, with isCancel passed along.
			this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);

		} else if (apistatus != null && !apistatus.trim().equalsIgnoreCase("fail")) {
			// The editor is created up front but committed only for the two drive-error flags.
			SharedPreferences.Editor editor = settings_log_count.edit();

			try {

				if (apistatus.trim().equalsIgnoreCase("SMBAUTHERROR")) {
					if (!isCancel) {
						editor.putBoolean("driveAuthenticationFailed", true);
						editor.commit();
					}
					this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);
					return;
				} else if (apistatus.trim().equalsIgnoreCase("SMBERROR")) {
					// connectionFailed
					if (!isCancel) {
						editor.putBoolean("driveConnectionFailed", true);
						editor.commit();
					}
					this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);
					return;
				} else if (apistatus.trim().equalsIgnoreCase("ERROR")) {
					this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);
					return;
				} else if (apistatus.trim().equalsIgnoreCase("SUCCESS")) {
					if (this.service != null) {

						// A failing progress update is ignored so that completion is still
						// reported.
						try{
							this.service.updateProgress();
						}catch(Exception ex){}
						
						this.service.onUploadCompleted(apistatus, this.path, this.selectedDrivePath);

					} else {
						editor.putInt("upload_filecount", settings_log_count.getInt("upload_filecount", 0) + 1);
						editor.commit();
					}
					return;
				}

			} catch (Exception ee) {
				this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);
			}
		} else {

			// Reached for null (lookup or copy threw, or the source was missing) and for "fail"
			// (upload caught an exception).
			this.service.onUploadFailed(apistatus, this.path, "", fileDetails, isCancel);

		}
	}

	/**
	 * Same effect as setCancelled; both are safe to call from another thread only in that isCancel
	 * is volatile, and the change is seen at the next chunk.
	 */
	void cancelUpload(boolean isCanceled) {
		this.isCancel = isCanceled;
	}

}
