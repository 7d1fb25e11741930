package com.dordero.android.localbackup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Xml;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.util.Utility;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileOutputStream;

/**
 * Common part of the services that back up phone data (contacts, calendar, SMS, call logs) to the Wi-Fi
 * drive. The intent carries a ParcelList with one String[4] {filepath, hashkey, uploadPath, "backup"}; the
 * service writes the data as XML into a zip (contacts.zip, events.zip, sms.zip, calllogs.zip, the names the
 * restore side knows), copies it to the drive under root/username/uploadPath, marks its category done and
 * starts the next queued category.
 */
public abstract class LocalBackupDataService extends IntentService {

	private static final String BACKUP_FOLDER = "Examplesoft Mobile Backup";

	protected LocalBackupDataService(String name) {
		super(name);
	}

	/** Extra under which the ParcelList comes. */
	protected abstract String listKey();

	/** Category name (a UtilityLocalBackupAll.BackupType). */
	protected abstract String backupType();

	/** Name of the archive on the drive. */
	protected abstract String archiveName();

	/** Name of the XML file inside the archive. */
	protected abstract String xmlName();

	/** Preference that marks the category as running. */
	protected abstract String progressPreference();

	/** True once the user cancelled this category. */
	protected abstract boolean isStopped();

	/** Message shown when the backup fails. */
	protected abstract int failedMessage();

	/** Writes the category's data; returns the number of items written. */
	protected abstract int writeXml(XmlSerializer serializer) throws IOException;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String uploadPath = "/";
		Parcelable parcel = intent.getParcelableExtra(listKey());
		if (parcel instanceof ParcelList && ((ParcelList) parcel).getList() != null
				&& !((ParcelList) parcel).getList().isEmpty()) {
			String[] entry = (String[]) ((ParcelList) parcel).getList().get(0);
			uploadPath = entry[2];
		}

		UtilityLocalBackupAll.setProgress_Type(backupType(), true);
		Utility.sendbroadcastForUpdate_local(context);

		String result;
		File archive = new File(getCacheDir(), archiveName());
		try {
			int count = writeArchive(archive);
			if (isStopped()) {
				result = getString(R.string.lCancelledText);
			} else {
				copyToDrive(archive, uploadPath);
				SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", Locale.ENGLISH);
				result = getString(R.string.backed_up_on_txt) + " " + format.format(new Date()) + " (" + count + ")";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = getString(failedMessage());
		} finally {
			archive.delete();
		}
		finish(context, result);
	}

	/** Writes the XML into a zip with one entry. */
	private int writeArchive(File archive) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		try {
			zip.putNextEntry(new ZipEntry(xmlName()));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(zip, "UTF-8");
			serializer.startDocument("UTF-8", Boolean.TRUE);
			int count = writeXml(serializer);
			serializer.endDocument();
			serializer.flush();
			zip.closeEntry();
			return count;
		} finally {
			zip.close();
		}
	}

	/** Copies the archive to root/username/uploadPath on the drive, through a temporary name. */
	private void copyToDrive(File archive, String uploadPath) throws IOException {
		SharedPreferences prefs = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,
				prefs.getString("wifidevice_username", "admin"), prefs.getString("wifidevice_password", ""));
		String root = prefs.getString("wifidriverootpath", null);
		if (root == null) {
			root = findBackupRoot(auth);
			prefs.edit().putString("wifidriverootpath", root).commit();
		}
		String username = prefs.getString("username", "");
		SmbFile folder = new SmbFile(root + "/" + username + uploadPath, auth);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith("/")) {
			folderPath = folderPath + "/";
		}
		SmbFile temp = new SmbFile(folderPath + archiveName() + ".temp", auth);
		InputStream in = new FileInputStream(archive);
		OutputStream out = null;
		try {
			out = new SmbFileOutputStream(temp);
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		SmbFile target = new SmbFile(folderPath + archiveName(), auth);
		if (target.exists()) {
			target.delete();
		}
		temp.renameTo(target);
	}

	/** The backup folder on the first share of the drive (the Wi-Fi gateway), created when missing. */
	private String findBackupRoot(NtlmPasswordAuthentication auth) throws IOException {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		String ipAddr = Formatter.formatIpAddress(dhcpInfo.gateway);
		SmbFile[] shares = new SmbFile("smb://" + ipAddr + "/", auth).listFiles(new SmbFileFilter() {
			@Override
			public boolean accept(SmbFile file) throws jcifs.smb.SmbException {
				return file.isDirectory() && !file.isHidden();
			}
		});
		if (shares.length == 0) {
			throw new IOException("no share on " + ipAddr);
		}
		String share = shares[0].getPath();
		SmbFile item = new SmbFile(share.endsWith("/") ? share + BACKUP_FOLDER : share + "/" + BACKUP_FOLDER, auth);
		if (!item.exists()) {
			item.mkdir();
		}
		return item.getPath();
	}

	/** Marks the category done and starts the next queued one. */
	private void finish(Context context, String result) {
		UtilityLocalBackupAll.setProgress_Type(backupType(), false);
		UtilityLocalBackupAll.settext_Type(backupType(), result);
		getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit()
				.putBoolean(progressPreference(), false).commit();
		String next = Utility.getbackupNext_local(context,
				Integer.parseInt(Utility.getidFor_backupAll_Local(backupType())));
		new UtilityLocalBackupAll().Backupnext(context, next);
		Utility.sendbroadcastForUpdate_local(context);
	}

	/** Writes a text element; an empty value writes nothing. */
	protected static void element(XmlSerializer serializer, String tag, String value) throws IOException {
		if (value != null && value.trim().length() > 0) {
			serializer.startTag("", tag);
			serializer.text(value);
			serializer.endTag("", tag);
		}
	}

	/** Writes an attribute, empty when the value is null. */
	protected static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
		serializer.attribute("", name, value == null ? "" : value);
	}
}
