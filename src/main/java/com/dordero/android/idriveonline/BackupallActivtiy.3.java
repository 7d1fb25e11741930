package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.dordero.android.idriveonline.upload.UploadService;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This screen lists backup types, queues the checked ones and shows each row's upload progress.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		GetTokenTask.GetTokenTaskInterface {

	Button oBackupButton;
	ScheduleBackup oScheduleBackup;
	/**
	 * Once set, onDestroy leaves the upload DB rows in place.
	 */
	Boolean isbackupnowclicked = new Boolean(false);
	ArrayList<String > oArrayList = new ArrayList<String>(10);
	Button oSelectAll;
	BackupAllAdapter oBackupAllAdapter;
	ResponseReceiverForSaveClicked oSaveClickedReceiver;
	ResponseReceiverToUpdateCheckitems oUpdateCheckitemsReceiver;
	ResponseReceiverToUpdateAdapter oUpdateReceiver;
	ListView olistView;
	boolean isSelectall = false;
	TextView waitingText = null;
	public String strResult = "";
	public String strBackuptype = "";
	public int prog = 0;
	
	public void doOperationsOnResume() {
		setschedulestatus();
		getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this),
				Context.MODE_PRIVATE);
		getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE).getString(
				"schedulestatus", "");
		oScheduleBackup = ScheduleBackup.newInstance();
		oScheduleBackup.setContext(this);

		runOnUiThread(new Runnable() {
			public void run() {

				onBackupNowButtonChangeColor();
				startUploadService();
				setprogress();
				setwaitingtext();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume work runs off the main thread. Its view updates are posted back through
		// runOnUiThread in doOperationsOnResume.
		Runnable resumeoperation = new Runnable() {
			public void run() {
				doOperationsOnResume();
			}
		};
		new Thread(resumeoperation).start();
		startUploadService();
	}

	private BroadcastReceiver updateBackupAll = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				oBackupAllAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	@Override
	protected void onDestroy() {
		try {
			if (oUpdateReceiver != null)
				unregisterReceiver(oUpdateReceiver);
			if (oUpdateCheckitemsReceiver != null)
				unregisterReceiver(oUpdateCheckitemsReceiver);
			if (oSaveClickedReceiver != null)
				unregisterReceiver(oSaveClickedReceiver);
			if (ResponseRecieverforQuotaFull != null)
				LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(ResponseRecieverforQuotaFull);
			if (updateBackupAll != null)
				LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(updateBackupAll);
			// Unless backup now was clicked, queued upload rows are removed on exit. Rows "0" and
			// "1" are removed only while the auto camera status is off.
			if (isbackupnowclicked == false) {

				if (UtilityBackupAll.getAutoCameraStatus() == false) {
					UtilityBackupAll.DeletefromUploadDB(
							getApplicationContext(),
							"0", "3");
					UtilityBackupAll.DeletefromUploadDB(
							getApplicationContext(),
							"1", "3");
				}

				UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),
						"4", "3");
				UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),
						"2", "3");
				UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),
						"3", "3");
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		doUnbindService();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			super.onKeyDown(keyCode, event);

			SharedPreferences pref = getSharedPreferences(
					Utility.getPreferenceNameWithUsername(BackupallActivtiy.this),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			String daysSelected = pref.getString(
					"PREF_SCHEDULE_DAY", null);
			String timeSelected = pref.getString(
					"PREF_SCHEDULE_TIME", null);
			// With a daily or none frequency, a half-saved schedule is discarded on leaving. A
			// missing day clears the time, and a missing time clears the day and every weekday
			// flag.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
				if (ScheduleBackup.frequency.equals("daily")
						|| ScheduleBackup.frequency.equals("none")) {

					if (daysSelected == null || daysSelected.equalsIgnoreCase("")) {
						editor.putString("PREF_SCHEDULE_TIME", null);
						editor.putBoolean("Save Clicked", false);
					}
					if (timeSelected == null || timeSelected.equalsIgnoreCase("")) {
						editor.putString("PREF_SCHEDULE_DAY", null);
						editor.putBoolean("monday", false);
						editor.putBoolean("tuesday", false);
						editor.putBoolean("wednesday", false);
						editor.putBoolean("thursday", false);
						editor.putBoolean("friday", false);
						editor.putBoolean("saturday", false);
						editor.putBoolean("sunday", false);
						editor.putBoolean("daily", false);
						editor.putBoolean("id_schedule", true);
						editor.putBoolean("Save Clicked", false);
					}
					editor.commit();
					gotoHomeScreen();
				} else {
					gotoHomeScreen();
				}
			}
			return super.onKeyDown(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached only when an exception was thrown above.
		return true;
	}
	@TargetApi(11)
	public void backupNow() {
		isbackupnowclicked = true;
		Set<String> backupAllSet = new HashSet<String>();
		boolean blnInternetAvailable = Utility
				.isOnline(getApplicationContext());
		if (blnInternetAvailable == true) {
			SharedPreferences backupAllPreference = getApplicationContext()
					.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
			if (Build.VERSION.SDK_INT < 11) {
				backupAllSet = UtilityBackupAll.getBackupSet();
				if (oBackupAllAdapter.oCheckeditems.keySet().size() == 0)
					Toast.makeText(this, R.string.PROMPT_NO_CHECKED_ITEMS, 0)
							.show();
				if (backupAllSet != null
						&& backupAllSet.size() == 0) {
			
					UtilityBackupAll.setBackupSet(oBackupAllAdapter.oCheckeditems
							.keySet());
					// Keys in oCheckeditems are the decimal row index, so key "2" maps to
					// oArrayList.get(2).
					for (int i = 0; i < oArrayList.size(); i++) {
						if (oBackupAllAdapter.oCheckeditems.containsKey(""
								+ i)) {
							oBackupAllAdapter.oCheckeditems.clear();
							UtilityBackupAll
									.Backupnext(getApplicationContext(), oArrayList.get(i));
							UtilityBackupAll.settext_Type(oArrayList.get(i),
									getResources().getString(
											R.string.TEXT_WAITING));
							break;
						}
					}
				} else {
					for (int i = 0; i < oArrayList.size(); i++) {
						if (oBackupAllAdapter.oCheckeditems.containsKey(""
								+ i)
								&& !backupAllSet
										.contains("" + i)) {
							backupAllSet.add("" + i);
							UtilityBackupAll.settext_Type(oArrayList.get(i),
									getResources().getString(
											R.string.TEXT_WAITING));
						}
					}
					oBackupAllAdapter.oCheckeditems.clear();
					UtilityBackupAll.setBackupSet((HashSet<String>) backupAllSet);

				}
			} 
			else { //above api level 11
				backupAllSet = backupAllPreference.getStringSet("backupAllSet", new HashSet<String>());
				// Only an empty stored set starts a new batch. All checked keys are saved and
				// marked waiting, but only the lowest-indexed checked row is handed to Backupnext
				// here.
				if (backupAllSet.size() == 0) {
					// add all keys of checked items
					backupAllSet.addAll(oBackupAllAdapter.oCheckeditems
							.keySet());
					SharedPreferences.Editor backupAllPreferenceEditor = backupAllPreference
							.edit();
					backupAllPreferenceEditor.putStringSet(
							"backupAllSet", backupAllSet);
					backupAllPreferenceEditor.commit();
					// The set is read back from preferences after the commit, so the size check
					// below tests what was stored.
					backupAllSet = backupAllPreference.getStringSet(
							"backupAllSet",
							new HashSet<String>());
					for (int i = 0; i < oArrayList.size(); i++) {
						if (oBackupAllAdapter.oCheckeditems.keySet().contains(
								"" + i)) {
							UtilityBackupAll.settext_Type(
									oArrayList.get(i),
									getResources().getString(
											R.string.TEXT_WAITING));
						}
					}
					for (int i = 0; i < oArrayList.size(); i++) {
						if (oBackupAllAdapter.oCheckeditems
								.containsKey("" + i)) {

							// Checked items are cleared before the first match starts. The break
							// keeps this to one Backupnext call per click.
							oBackupAllAdapter.oCheckeditems.clear();
							UtilityBackupAll.Backupnext(this, oArrayList.get(i));
							break;
						}
					}
				} else {
					// A batch is already queued, so only newly checked rows not yet in the set are
					// added and marked waiting. Nothing new is started here.
					for (int i = 0; i < oArrayList.size(); i++) {
						if ((oBackupAllAdapter.oCheckeditems
								.containsKey("" + i) && !backupAllSet
								.contains("" + i))) {
							backupAllSet.add("" + i);
							UtilityBackupAll.settext_Type(
									oArrayList.get(i),
									getResources().getString(
											R.string.TEXT_WAITING));
						}
					}
					oBackupAllAdapter.oCheckeditems.clear();
					SharedPreferences.Editor backupAllPreferenceEditor = backupAllPreference
							.edit();
					backupAllPreferenceEditor.putStringSet(
							"backupAllSet", backupAllSet);
					backupAllPreferenceEditor.commit();
				}
				// The set is still empty only when nothing was checked and nothing was queued.
				if (backupAllSet.size() == 0) {
					Toast.makeText(getApplicationContext(), R.string.PROMPT_NO_CHECKED_ITEMS, 0).show();
				}
			}
			oBackupButton.setBackgroundResource(R.drawable.backup_button_normal);
			isSelectall = false;
			oSelectAll.setText(R.string.SELECT_ALL);

		} else {
			Toast.makeText(this,
					Utility.getNoInternetErrorMessage(getApplicationContext()),
					Toast.LENGTH_SHORT).show();
			// When offline, the checked items are kept and the toggle shows CLEAR_ALL, so the
			// selection survives for a later retry.
			isSelectall = true;
			oSelectAll
					.setText(R.string.CLEAR_ALL);
		}
		oBackupAllAdapter.notifyDataSetChanged();

	}

	public void onReceiveForUpload(int progress, String result,
			String Backuptype) {
		// These are kept in fields because the runnable reads them later on the UI thread. A
		// second call before it runs overwrites them.
		strResult = result;
		strBackuptype = Backuptype;
		prog = progress;

		runOnUiThread(new Runnable() {
			public void run() {
				View v;
				ProgressBar bar = null;
				TextView progressText = null;
				ImageView imgCancel = null;
				TextView waitingText = null;
				int count = olistView.getChildCount();
				// Exceptions from an absent row are caught and skipped, including
				// getChildAt(count), which is past the last child. The search then moves on to the
				// next row.
				for (int i = 0; i <= count; i++) {
					try {
						v = olistView.getChildAt(i);
						if (v.getContentDescription().equals(
								strBackuptype)) {
							if (v != null) {
								bar = (ProgressBar) v
										.findViewById(R.id.pb_horizontal);
								progressText = (TextView) v
										.findViewById(R.id.txt_progress);
								imgCancel = (ImageView) v
										.findViewById(R.id.img_uploadcancel);
								waitingText = (TextView) v
										.findViewById(R.id.txt_type_info);

							}
							// Status messages are stored as the row's type text and shown in place
							// of progress.
							if (strResult.contains("Selected")
									|| strResult.contains("File(s) already Uploaded")
									|| strResult
											.contains(getResources()
													.getString(
															R.string.TEXT_NO_ITEMS_TO_BACKUP))) {

								UtilityBackupAll.settext_Type(
										strBackuptype,
										strResult);
								waitingText.setVisibility(View.VISIBLE);
								waitingText.setText(strResult);

							} else {
								// Any other result shows the remaining count, so prog 12 is shown
								// as "12 Left".
								progressText.setText("" + prog
										+ " Left");
								progressText.setVisibility(View.VISIBLE);
								imgCancel.setVisibility(View.VISIBLE);
								bar.setVisibility(View.VISIBLE);
								bar.setIndeterminate(true);
								waitingText.setText("");
								waitingText.setVisibility(View.INVISIBLE);
							}

							// These checks run after the branch above, so "completed" and
							// "CANCELLED" end with the bar hidden.
							if (strResult
									.equalsIgnoreCase("completed")) {
								bar.setIndeterminate(false);
								bar.setVisibility(View.INVISIBLE);
								imgCancel.setVisibility(View.INVISIBLE);
								waitingText.setText("");
								waitingText.setVisibility(View.VISIBLE);
							}
							if (strResult
									.equalsIgnoreCase("CANCELLED")) {
								bar.setIndeterminate(false);
								bar.setVisibility(View.INVISIBLE);
								imgCancel.setVisibility(View.INVISIBLE);
								waitingText.setText(R.string.TEXT_CANCELING);
								waitingText.setText("");
								waitingText.setVisibility(View.VISIBLE);
							}

							break;
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		});

	}

	public void startUploadService() {

		boolean isMyServiceRunning = Utility.isMyServiceRunning(
				getApplicationContext(),
				"com.dordero.android.idriveonline.upload.UploadService");
		if (isMyServiceRunning == false) {

			doBindService();
		} else {

			Intent intentUpload = new Intent(getApplicationContext(),
					UploadService.class);
			getApplicationContext().startService(intentUpload);
			doBindService();
		}

	}

	/**
	 * The button is highlighted only while at least one row is checked.
	 */
	public void onBackupNowButtonChangeColor() {
		if(oBackupAllAdapter.oCheckeditems.size() > 0)
		oBackupButton
		.setBackgroundColor(0xFF5EAFE5);
		else {
			oBackupButton.setBackgroundResource(R.drawable.backup_button_normal);
		}
	}

}
