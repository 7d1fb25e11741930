package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * @class: BackupallActivtiy
 * 
 *         desription: BackupAll Type Acitivity For Starting/Cancellig Backups
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {

	public static enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Music, Photos, Videos, Apps, OtherFiles, empty
	}

	public static int selectAllCount = 0;
	BackupAllAdapter oBackupAllAdapter;
	ScheduleBackup oScheduleBackup;
	ToggleButton oToggleButton;
	CheckBox checkBox = null;
	ImageView imageview = null;
	private ArrayList<String> allFiles = new ArrayList<String>();
	/**
	 * Scans start from the external storage root.
	 */
	File path = new File("" + Environment.getExternalStorageDirectory());
	ArrayList<String> oArrayList = new ArrayList<String>(10);
	TextView waitingText_Otherfiles = null;
	ProgressBar loaingIcon = null;

	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
		private String result;
		private BackupallActivtiy activity;

		public GetQuotaTask(BackupallActivtiy activity) {
			this.result = "";
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			this.result = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (activity != null) {
				activity.onQuotaTaskCompleted();
			}
		}

		public String getResult() {
			return this.result;
		}
	}

	

	/**
	 * Posts the credentials form-encoded and returns the raw reply stream, which the caller must
	 * close. A null strEncPass is treated as empty, and pvtkey is sent only when it is non-empty.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String strUrl,
			String username, String password, String strEncPass)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		URL url = null;

		if (strEncPass == null)
			strEncPass = "";

		try {
			String urlParameters = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
					+ "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");

			if (!strEncPass.equals(""))
				urlParameters += "&pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8");

			url = new URL(strUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// Connection can use GZIP compression
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			//Send request to server here below
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			in = connection.getInputStream();

			String encodingType = connection.getContentEncoding();
			// Unwrap the stream when the server sent it gzip-compressed
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Any I/O failure reaches the caller as the no-internet message; the original message
			// is not passed on.
			throw new IOException(Utility.getNoInternetErrorMessage(getApplicationContext()));
		}
		return in;
	}

	// Quota Task

	private GetQuotaTask getQuotaTask;
	GetTokenTask getTokenTask;
	private String totalQuota = "";
	private String totalspace = "";
	private String usedspace = "";
	private String usedQuota = "";

	/**
	 * Reads the reply from getQuotaTask, so that field must hold the task that called back. On
	 * success the sizes come from preferences, keeping the current field values when a key is
	 * absent.
	 */
	public void onQuotaTaskCompleted() {
		String result = getQuotaTask.getResult();

		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

			totalQuota = settings.getString("totalquota", totalQuota);
			usedQuota = settings.getString("usedquota", usedQuota);
			totalspace = getFileSize(totalQuota);
			usedspace = getFileSize(usedQuota);
			ForFullQuota();
		} else if (result != null
				&& result.toLowerCase().indexOf("invalid username or password") != -1
				|| result.equalsIgnoreCase("INVALID PASSWORD")
				|| result.equalsIgnoreCase("INVALID USER")) {
			// Credential or account errors wipe stored data, so the user has to sign in again.
			Utility.deleteAlldata(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.username_password_changed, 0).show();
		} else if (result != null
				&& result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.username_password_changed, 0).show();
		} else if (result != null || result.equals("")) {
			// Any other reply text is shown to the user as is.
			Toast.makeText(getApplicationContext(), result, 0).show();
		}
	}

	/**
	 * Formats a byte count in binary units, rounded half up to two places. "3221225472" gives 3.0
	 * GB and "1572864" gives 1.5 MB. Text that does not parse counts as 0 and gives 0.0 KB.
	 */
	private String getFileSize(String strsize) {
		String disp = "";
		double file_sized = 0;
		try
		{
			file_sized = Double.valueOf(strsize);
		}
		catch(Exception e){}
		// The tests are strictly greater, so exactly 1048576 bytes falls to the next branch and
		// shows as 1024.0 KB.
		if (file_sized > 1073741824) {
			file_sized = file_sized / 1073741824;
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);

			disp = sizeBD.doubleValue() + " GB";
		} else if (file_sized > 1048576) {
			file_sized = file_sized / 1048576;
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " MB";
		} else {
			file_sized = file_sized / 1024;
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " KB";
		}
		return disp;
	}

	// Check for account quota
	private void ForFullQuota() {
		// An account that is not upgraded gets dialog 1. The dialog is skipped while the activity
		// is finishing, because showing one then can fail.
		if (!Utility.isAccountUpgraded(getApplicationContext(),usedQuota, totalQuota)) {
			 
			if(!isFinishing())
			this.showDialog(1);
		} else {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("isquotafull", "false");
			editor.commit();
		}
	}
	
	 
	/**
	 * The reply is expected as "STATUS:value" and is split on colons, so only the text up to a
	 * second colon is used. A reply with no colon is ignored. The dialog is removed first in every
	 * case.
	 */
	@Override
	public void onGetTokenTaskCompleted(String result) {
		removeUpgradeDialog();

		if (result.indexOf(":") != -1) {
			String[] strVal = result.split(":");
			String token = strVal[1];
			if (strVal[0].equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(token);
			} else {
				Utility.showToast(getApplicationContext(), token);
			}
		}
	}

	public void gotoUpgradePage(String strOldAccountToken) {

		String strWebURL = "https://www.vendor.example/account/desktop/Auto?token=" + strOldAccountToken;

		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse(strWebURL));
		startActivity(i);

	}

	void showUpgradeDialog(int dialogType) {
		UpgradeDialogFragment confirmationDialogFragment = new UpgradeDialogFragment(
				dialogType);

		confirmationDialogFragment
				.show(getSupportFragmentManager(), "upgrade");

	}

	/**
	 * The tag must match the one used in showUpgradeDialog.
	 */
	void removeUpgradeDialog() {
		// Remove the upgrade dialog if it is showing
		Fragment prev = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (prev != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.remove(prev).commit();
		}
	}

	private void getUpgradeURL() {
		String strUsername = null;
		String strPassword = null;

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		showUpgradeDialog(0);
		getTokenTask = new GetTokenTask(getApplicationContext(), this);
		// Uses the thread pool executor on API 14 and up, and plain execute otherwise.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"upgrade");
		} else {
			getTokenTask.execute("upgrade");
		}

	}

	/**
	 * A schedule still marked started with nothing left pending is marked finished.
	 */
	public void setschedulestatus() {
		SharedPreferences settings1 = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings1.edit();
		String ScheduleStatus = settings1.getString("schedulestatus", "");
		Set<String> set = new HashSet<String>();
		if (ScheduleStatus.equalsIgnoreCase("started")) {
			// SharedPreferences.getStringSet exists only from API 11, so older devices use the set
			// held by UtilityBackupAll.
			if (Build.VERSION.SDK_INT >= 11) {
				set = settings1.getStringSet("backupAllSet", set);
			} else {
				set = UtilityBackupAll.getBackupSet();
			}
			if (set.size() <= 0) {
				edit.putString("schedulestatus", "finished");
				edit.commit();
			}
		}
	}

	/**
	 * Clears every day flag, the day, the time and the Save flag in the per-user preferences, and
	 * sets the frequency to noSchedule.
	 */
	public void CancelSchedulebackup() {
		oScheduleBackup = ScheduleBackup.newInstance();
		oScheduleBackup.setContext(this);
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("PREF_SCHEDULE_DAY", null);
		editor.putString("PREF_SCHEDULE_TIME", null);

		editor.putBoolean("id_schedule", true);
		editor.putBoolean("daily", false);
		editor.putBoolean("Save Clicked", false);
		ScheduleBackup.frequency = "noSchedule";
		editor.putBoolean("monday", false);
		editor.putBoolean("tuesday", false);
		editor.putBoolean("wednesday", false);
		editor.putBoolean("thursday", false);
		editor.putBoolean("friday", false);
		editor.putBoolean("saturday", false);
		editor.putBoolean("sunday", false);
		editor.putBoolean("daily", false);
		editor.commit();

		String ScheduleStatus = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE)
				.getString("schedulestatus", "");
		boolean getsaveclicked = pref.getBoolean("Save Clicked", false);
		if (!ScheduleStatus.equalsIgnoreCase("started") && getsaveclicked)
			ScheduleBackup.frequency.equals("noSchedule");
	}

	/**
	 * Dialog 0 is shown for the whole call and removed at the end. Auto upload is turned off both
	 * in the per-user preferences and in the shared file.
	 */
	private void CancelAutoCamera() {

		this.showDialog(0);
		SharedPreferences oPreferences_new = getApplicationContext()
				.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(getApplicationContext()),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = oPreferences_new.edit();
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		edit.putBoolean("Autocameraupload", false);
		edit.commit();
		editor.putBoolean("startautoupload", false);
		editor.commit();

		UtilityBackupAll.setAutoCameraStatus(false);
		UtilityBackupAll.setAutoCameraPhotosStatus(false);
		UtilityBackupAll.setAutoCameraVideosStatus(false);

		String ScheduleStatus = settings.getString("schedulestatus", "");
		// The photo and video entries are reset only while no scheduled backup is running. Their
		// label becomes "waiting" if they are still queued and empty otherwise.
		if (!ScheduleStatus.equalsIgnoreCase("started")) {

			if (UtilityBackupAll.getPhotoStatus() == false)
				UtilityBackupAll.setPhotoStatus(true);
			if (UtilityBackupAll.getVideoStatus() == false)
				UtilityBackupAll.setVideoStatus(true);

			removeAllAutoUpload();
			UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());

			// "4" is the photos entry, "5" the videos entry
			if (oBackupAllAdapter.oCheckeditems.containsKey("4"))
				oBackupAllAdapter.oCheckeditems.remove("4");
			if (oBackupAllAdapter.oCheckeditems.containsKey("5"))
				oBackupAllAdapter.oCheckeditems.remove("5");

			if (UtilityBackupAll.gettext_Type("4").equalsIgnoreCase(getResources().getString(R.string.AutoUploading_Photos))) {
				UtilityBackupAll.gettext_Type("5").equalsIgnoreCase(getResources().getString(R.string.Autouploading_Videos));
			} else if (UtilityBackupAll.gettext_Type("5").equalsIgnoreCase(getResources().getString(R.string.Autouploading_Videos))) {
				UtilityBackupAll.gettext_Type("4").equalsIgnoreCase(getResources().getString(R.string.AutoUploading_Photos));
			} else {
				if (oBackupAllAdapter.oCheckeditems.containsKey("4"))
					oBackupAllAdapter.oCheckeditems.remove("4");
				if (oBackupAllAdapter.oCheckeditems.containsKey("5"))
					oBackupAllAdapter.oCheckeditems.remove("5");

				if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
						getResources().getString(R.string.photos)))
					UtilityBackupAll.settext_Type(getResources().getString(R.string.photos),
							getResources().getString(R.string.waiting));
				else
					UtilityBackupAll.settext_Type(getResources().getString(R.string.photos), "");
				if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
						getResources().getString(R.string.videos)))
					UtilityBackupAll.settext_Type(getResources().getString(R.string.videos),
							getResources().getString(R.string.waiting));
				else
					UtilityBackupAll.settext_Type(getResources().getString(R.string.videos), "");
			}
		}

		oToggleButton.setChecked(false);

		oBackupAllAdapter.notifyDataSetChanged();
		removeDialog(0);

	}

	private void getServerThreadCall() {
		Runnable getServerName = new Runnable() {
			@Override
			public void run() {

				String strUsername = "";
				String strPassword = "";
				SharedPreferences settings = getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				strUsername = settings.getString("username", strUsername);
				strPassword = settings.getString("password", strPassword);
				HttpUtils.getServerAddress(strUsername, strPassword,
						getApplicationContext(), false);
			}
		};
		new Thread(getServerName).start();
	}

	/**
	 * Position k in oArrayList is matched against the string keys "0", "1" and so on in the
	 * pending set.
	 */
	public void setwaitingtext() {

		for (int k=0;k<oArrayList.size(); k++)
		{
			if (Build.VERSION.SDK_INT >= 11) {
				SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				Set<String> pSet = settings .getStringSet("backupAllSet", new HashSet<String>());

				if (pSet.contains(k+""))
				{
					UtilityBackupAll.settext_Type(oArrayList.get(k),
							getResources().getString(R.string.waiting));

				}
			} else {
				Set<String> prefSet = UtilityBackupAll.getBackupSet();
				if (prefSet.contains(k+""))
				{
					UtilityBackupAll.settext_Type(oArrayList.get(k), getResources().getString(R.string.waiting));
				}
			}

		}
	}

	public void setprogress() {


		SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String type = settings.getString("currentbackup", "");

		// The ids 4 to 8 show a progress bar only when their pending file count is above zero. Id
		// 3 and unknown ids show none.
		if (!type.equalsIgnoreCase("") && type != null)
		{

			String typeid = Utility.getidFor_backupAll(type);


			switch (Integer.valueOf(typeid)) {
			case 0: {
				UtilityBackupAll.setprogressbarContact(true);
				break;
			}

			case 1:
				UtilityBackupAll.setprogressbarCalendar(true);
				break;
			case 2:
				UtilityBackupAll.setprogressbarSms(true);
				break;
			case 4: {
				if (Utility.getAllImageFilesForUpload_count(getApplicationContext()) > 0)
					UtilityBackupAll.setprogressbarPhoto(true);
				break;
			}
			case 5: {
				if (Utility.getAllVideoFilesForUpload_count(getApplicationContext()) > 0)
					UtilityBackupAll.setprogressbarVideo(true);
				break;
			}
			case 6: {
				if (Utility.getAllMusicFilesForUpload_count(getApplicationContext()) > 0)
					UtilityBackupAll.setprogressbarMusic(true);
				break;
			}
			case 7: {
				if (Utility.getAllApkFilesForUpload_count(getApplicationContext()) > 0)
					UtilityBackupAll.setprogressbarApps(true);
				break;
			}
			case 8: {
				if (Utility.getAllOtherFilesForUpload_count(getApplicationContext()) > 0)
					UtilityBackupAll.setprogressbarOthers(true);
				break;
			}

			default:
				break;
			}


		}

	}

	/**
	 * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as is
	 * without being declared. The RuntimeException return type lets a caller write "throw
	 * rethrow$(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Scans the storage root for other files, keeping the checkbox hidden and the spinner visible
	 * until the scan ends.
	 */
	public class OtherFilesTask extends AsyncTask<Uri, Void, String> {

		private String strResult = "";
		private BackupallActivtiy activity;
		private String Type;

		private OtherFilesTask(BackupallActivtiy otherfilesupload, String type) {
			this.activity = otherfilesupload;
			Type = type;
		}

		@Override
		protected void onPreExecute() {

			checkBox.setChecked(false);
			imageview.setEnabled(false);
			checkBox.setEnabled(false);
			checkBox.setVisibility(View.GONE);
			loaingIcon.setVisibility(View.VISIBLE);


		}

		@Override
		protected String doInBackground(Uri... params) {
			getFileCount(path);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// The count and the file list are published before the checkbox is enabled again and
			// checked.
			UtilityBackupAll.settext_Type(getResources().getString(R.string.otherfiles),
					allFiles.size() + getResources().getString(R.string._items));

			UtilityBackupAll.setOtherfilesListNew(allFiles);

			notifyActivityTaskCompleted();
			checkBox.setEnabled(true);
			imageview.setEnabled(true);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
			onBackupNowButtonChangeColor();
			waitingText_Otherfiles.setText(allFiles.size() + getResources().getString(R.string._items));
			waitingText_Otherfiles.setVisibility(View.VISIBLE);
		
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				loaingIcon.setVisibility(View.INVISIBLE);
				selectAllCount = 3;
				UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount);
				// Marks this type as checked under its backup-all id.
				oBackupAllAdapter.oCheckeditems.put(Utility.getidFor_backupAll(Type), Type);
			}
		}
	}
}
