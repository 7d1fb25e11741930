/*
 * Shows a checklist of nine backup categories that the user toggles by tapping or by voice. Each
 * choice is kept in two places: the adapter's oCheckeditems map, keyed by row position as a string
 * ("0" to "8"), and a per-user SharedPreferences boolean stored under that same key. The next
 * button passes the map to a ScheduleBackup dialog. The cancel button either finishes the screen
 * or, when the screen was opened for an existing schedule, asks for confirmation and then
 * broadcasts a cancellation. orientationchange and isscheduleselect go into the saved instance
 * state so a pending confirmation can be shown again after the activity is recreated.
 */
package com.dordero.android.idriveonline;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuItem;
import com.dordero.android.idriveonline.util.SchedulebackAdaptor;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.Timer;

public class ScheduleBackupSettingsActivity extends IDriveActivity implements RecognitionListener,
		android.view.View.OnClickListener {
	ListView lv;
	SchedulebackAdaptor backupadpter;
	private SpeechRecognizer speech = null;
	/**
	 * Internal category names indexed by row position, so oArrayList.get(i) is the value stored
	 * for row i. Because the list is static, every instance of this activity shares it.
	 */
	public static ArrayList<String> oArrayList = new ArrayList<String>(10);
	Bundle args;
	Context context;
	public  boolean isscheduleselect ;
	/**
	 * onCreate resets this to null, so the first write after each creation calls pref.edit()
	 * again.
	 */
	static SharedPreferences.Editor editor = null;
	Button next, cancel;
	SchedulerSelective schedulerSelective = null;
	private Timer speechTimeout = null;
	boolean isFirstTime = true;
	String[] backupAllList;
	SharedPreferences pref = null;

	public boolean schedulebackupcancelled = false;
	/**
	 * False while the cancel confirmation is pending and true once either dialog button is
	 * pressed. If the dialog is dismissed with the back key, it stays false.
	 */
	boolean orientationchange = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedulebackup_settings);
		context = this;

		// onDestroy sets this back to true.
		isFirstTime = false;

		lv = (ListView) findViewById(R.id.lv_scheduleList);
		// Display labels in row order. Index i here matches oArrayList index i and preference key
		// i; for example, row 4 shows the voicePhotos label, stores "Photos" in the map, and
		// writes key "4".
		backupAllList = new String[] { getResources().getString(R.string.Contacts),
				getResources().getString(R.string.voiceCalendar),
				getResources().getString(
						R.string.voiceSms), getResources().getString(R.string.voiceCallLogs),
						getResources().getString(R.string.voicePhotos),
				getResources().getString(R.string.voiceVideos),
				getResources().getString(R.string.voiceMusic),
				getResources().getString(R.string.voiceApps),
				getResources().getString(R.string.voiceOtherfiles) };
		// getExtras() returns null when the intent carries no extras, so the NullPointerException
		// is caught and treated as "no schedule selected".
		try {
			isscheduleselect = getIntent().getExtras().getBoolean("ScheduleSelected");
		} catch (NullPointerException ne) {
			isscheduleselect = false;
		}
		// The indices 0 to 8 line up with backupAllList, so a tapped position maps straight to its
		// category name.
		oArrayList.add(0, "Contacts");
		oArrayList.add(1, "Calendar");
		oArrayList.add(2, "Sms");
		oArrayList.add(3, "CallLogs");
		oArrayList.add(4, "Photos");
		oArrayList.add(5, "Videos");
		oArrayList.add(6, "Music");
		oArrayList.add(7, "Apps");
		oArrayList.add(8, "OtherFiles");

		backupadpter = new SchedulebackAdaptor(this, backupAllList);
		lv.setAdapter(backupadpter);
		lv.setOnItemClickListener(listOnclickListener);

		cancel = (Button) findViewById(R.id.schedulemobile_cancel_btn);
		next = (Button) findViewById(R.id.schedulemobile_cancel_messages);

		// The click handler below compares this button's text with "Cancel Backup" (ignoring
		// case). The confirmation path depends on this relabelling producing that exact text.
		if (isscheduleselect) {
			cancel.setText(R.string.scheduleCacelBtnText);
		}

		next.setOnClickListener(this);

		// The action bar calls are made only on API levels that provide getActionBar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar act_bar = getActionBar();
			act_bar.setHomeButtonEnabled(true);
			act_bar.setIcon(R.drawable.ic_launcher);
			act_bar.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#5a92b8")));
		}

		// The preference file name comes from Utility.getPreferenceNameWithUsername, and mode 0 is
		// private mode, so the stored selections belong to that user's file.
		if (pref == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context), 0);
		}
		editor = null;


		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both conditions must hold to show the confirmation; in any other case the screen
				// simply finishes.
				if (isscheduleselect && cancel.getText().toString().equalsIgnoreCase("Cancel Backup")) {
					showAlertDialog();
					orientationchange = false;
				}

				else
					finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both flags are read back in onRestoreInstanceState to decide whether the confirmation
		// dialog was open before recreation.
		outState.putBoolean("orientationvalue", orientationchange);
		outState.putBoolean("schedulestatus", isscheduleselect);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		boolean orientationvalue = savedInstanceState
				.getBoolean("orientationvalue");
		boolean schedule = savedInstanceState
				.getBoolean("schedulestatus");
		// The dialog is reopened only when a schedule exists, the button carries the cancel-backup
		// text, and orientationchange was false, meaning the dialog was still unanswered. cancel
		// is already set here because onCreate runs before this callback.
		if (schedule && cancel.getText().toString().equalsIgnoreCase("Cancel Backup") && !orientationvalue) {
			showAlertDialog();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each tap flips the row's selection. For example, tapping position 2 when "2" is absent puts
	 * "2" mapped to "Sms", writes true, and checks the box; a second tap removes the entry and
	 * writes false. Rows whose checkbox is not visible are ignored.
	 */
	final AdapterView.OnItemClickListener listOnclickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (pref == null) {
				pref = context.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(context), 0);
			}
			// editor is static; it is created from this screen's preferences and reused for later writes.
			if (editor == null)
				editor = pref.edit();

			lv.getChildCount();

			try {

				lv.getChildAt(position);

				// The checkbox is taken from the tapped row's own view, so it matches the position
				// passed to this callback.
				CheckBox ck = (CheckBox) view
						.findViewById(R.id.scheduleitemcheckbox);

				if (ck.getVisibility() == View.VISIBLE) {

					if (backupadpter.oCheckeditems
							.containsKey(String.valueOf(position))) {
						backupadpter.oCheckeditems.remove(String
								.valueOf(position));
						editor.putBoolean(String.valueOf(position), false);
						ck.setChecked(false);
					} else {
						backupadpter.oCheckeditems.put(
								String.valueOf(position),
								oArrayList.get(position));
						editor.putBoolean(String.valueOf(position), true);
						ck.setChecked(true);
					}
					// Each toggle is committed at once, so the preferences always match the map
					// after a tap.
					editor.commit();
				}

			} catch (Exception e) {
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_scheduledetailactivity,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		Intent detailView = null;
		// The only handled item opens ScheduleDetailActivtiy; every other item falls through to
		// the superclass.
		switch (menuitem.getItemId()) {

		case R.id.btn_schedulesettings:
			detailView = new Intent(getApplicationContext(), ScheduleDetailActivtiy.class);
			startActivity(detailView);

		}

		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly, without the confirmation that the cancel button can
		// show.
		finish();
	}

	@Override
	protected void onDestroy() {
		// The recognizer is released and cleared so no callbacks reach a destroyed activity.
		try {
			if (speech != null) {
				speech.destroy();
				speech = null;
			}
			super.onDestroy();
			isFirstTime = true;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Handles only the button stored in next; cancel has its own listener.
		if (v.getId() == R.id.schedulemobile_cancel_messages) {
			// With an empty map the user gets a toast; otherwise a ScheduleBackup dialog is given
			// the current checked map.
			if (backupadpter.oCheckeditems.size() == 0)
				Utility.showLongToast(getApplicationContext(),
						getResources().getString(
								R.string.scheduleSelectfilesAlert));
			else if (backupadpter.oCheckeditems.size() > 0) {
				args = new Bundle();
				ScheduleBackup scheduleBackup = ScheduleBackup.newInstance();
				scheduleBackup.setContext(context);
				scheduleBackup.setItem(backupadpter.oCheckeditems);
				try {
					// The dialog is shown only while its isFirstTime flag is true. An
					// IllegalStateException from showing a fragment at the wrong lifecycle point
					// is caught and printed.
					if (scheduleBackup.isFirstTime)
						scheduleBackup.show(getSupportFragmentManager(),
								"dialog");
					scheduleBackup.setCancelable(false);
				} catch (IllegalStateException ie) {
					ie.printStackTrace();
				}
			}
		}

	}

	/**
	 * Yes sends the "com.action.schedulebackupcanceled" broadcast and closes the screen; No only
	 * dismisses the dialog. Both buttons set orientationchange back to true. Touches outside the
	 * dialog do not dismiss it, but the back key does.
	 */
	private void showAlertDialog() {
		orientationchange = false;

		DialogInterface.OnClickListener okclicked = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				orientationchange = true;
				Intent i = new Intent("com.action.schedulebackupcanceled");
				sendBroadcast(i);
				dialog.dismiss();
				finish();
			}

		};

		DialogInterface.OnClickListener cancelclicked = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				orientationchange = true;
				dialog.dismiss();
			}

		};

		AlertDialog.Builder builderdialog = new AlertDialog.Builder(this);
		builderdialog.setTitle(R.string.scheduleCacelAlert);
		builderdialog.setPositiveButton(R.string.yes, okclicked);
		builderdialog.setNegativeButton(R.string.no, cancelclicked);
		AlertDialog schedulecancel = builderdialog.create();
		schedulecancel.setCancelable(true);
		schedulecancel.setCanceledOnTouchOutside(false);
		schedulecancel.show();
	}

	/**
	 * Errors are ignored, so a failed recognition does not start another listening cycle.
	 */
	public void onError(int errorCode) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	/**
	 * Any previous recognizer is destroyed before a new one is created, so at most one is held in
	 * speech. The request uses the free-form language model and asks for partial results.
	 */
	public void startVoiceRecognitionCycle() {
		if (speech != null)
			speech.destroy();
		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);

		speech.startListening(intent);
		Toast.makeText(context, "Listening Voice", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResults(Bundle results) {
		// A new listening cycle starts before the result is handled, so listening continues
		// whichever phrase follows, even one that calls finish(). Element 0 is the recognizer's
		// top-ranked hypothesis.
		startVoiceRecognitionCycle();
		ArrayList<String> matches = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String userInput = matches.get(0);
		if (pref == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context), 0);
		}
		if (editor == null)
			editor = pref.edit();
		// Each phrase must match the whole hypothesis, ignoring case. For example, "select
		// contact" selects row 0, while "contact list" falls through to the not-recognized toast.
		// Voice commands for a single category only add selections and never remove them.
		if (userInput.equalsIgnoreCase("Contacts")
				|| userInput.equalsIgnoreCase("Contact")
				|| userInput.equalsIgnoreCase("Schedule Contact")
				|| userInput.equalsIgnoreCase("ScheduleContact")
				|| userInput.equalsIgnoreCase("Select Contact")) {

			backupadpter.oCheckeditems.put("0", oArrayList.get(0));
			editor.putBoolean("0", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Calendar")
				|| userInput.equalsIgnoreCase("Schedule Calendar")
				|| userInput.equalsIgnoreCase("ScheduleCalendar")
				|| userInput.equalsIgnoreCase("Select Calendar")) {

			backupadpter.oCheckeditems.put("1", oArrayList.get(1));
			editor.putBoolean("1", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Sms")
				|| userInput.equalsIgnoreCase("Schedule Sms")
				|| userInput.equalsIgnoreCase("ScheduleSms")
				|| userInput.equalsIgnoreCase("Select sms")) {

			backupadpter.oCheckeditems.put("2", oArrayList.get(2));
			editor.putBoolean("2", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Call logs")
				|| userInput.equalsIgnoreCase("calllogs")
				|| userInput.equalsIgnoreCase("Schedule Call logs")
				|| userInput.equalsIgnoreCase("ScheduleCall logs")
				|| userInput.equalsIgnoreCase("Select calllogs")) {

			backupadpter.oCheckeditems.put("3", oArrayList.get(3));
			editor.putBoolean("3", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Photos")
				|| userInput.equalsIgnoreCase("Schedule Photos")
				|| userInput.equalsIgnoreCase("SchedulePhotos")
				|| userInput.equalsIgnoreCase("Select Photos")) {
			backupadpter.oCheckeditems.put("4", oArrayList.get(4));
			editor.putBoolean("4", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Videos")
				|| userInput.equalsIgnoreCase("Schedule Videos")
				|| userInput.equalsIgnoreCase("ScheduleVideos")
				|| userInput.equalsIgnoreCase("Select Videos")) {
			backupadpter.oCheckeditems.put("5", oArrayList.get(5));
			editor.putBoolean("5", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Music")
				|| userInput.equalsIgnoreCase("Schedule Music")
				|| userInput.equalsIgnoreCase("ScheduleMusic")
				|| userInput.equalsIgnoreCase("Select Music")) {
			backupadpter.oCheckeditems.put("6", oArrayList.get(6));
			editor.putBoolean("6", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Apps")
				|| userInput.equalsIgnoreCase("App")
				|| userInput.equalsIgnoreCase("Schedule Apps")
				|| userInput.equalsIgnoreCase("ScheduleApps")
				|| userInput.equalsIgnoreCase("Select Apps")) {
			backupadpter.oCheckeditems.put("7", oArrayList.get(7));
			editor.putBoolean("7", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Other files")
				|| userInput.equalsIgnoreCase("Otherfiles")
				|| userInput.equalsIgnoreCase("Schedule Otherfiles")
				|| userInput.equalsIgnoreCase("ScheduleOtherfiles")
				|| userInput.equalsIgnoreCase("Select Otherfiles")) {
			backupadpter.oCheckeditems.put("8", oArrayList.get(8));
			editor.putBoolean("8", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Select all")
				|| userInput.equalsIgnoreCase("Selectall")
				|| userInput.equalsIgnoreCase("Schedule all")
				|| userInput.equalsIgnoreCase("Scheduleall")) {
			// Every row from 0 to 8 is put into the map and written true, with one commit after
			// all nine writes.
			backupadpter.oCheckeditems.put("0", oArrayList.get(0));
			editor.putBoolean("0", true);
			backupadpter.oCheckeditems.put("1", oArrayList.get(1));
			editor.putBoolean("1", true);
			backupadpter.oCheckeditems.put("2", oArrayList.get(2));
			editor.putBoolean("2", true);
			backupadpter.oCheckeditems.put("3", oArrayList.get(3));
			editor.putBoolean("3", true);
			backupadpter.oCheckeditems.put("4", oArrayList.get(4));
			editor.putBoolean("4", true);
			backupadpter.oCheckeditems.put("5", oArrayList.get(5));
			editor.putBoolean("5", true);
			backupadpter.oCheckeditems.put("6", oArrayList.get(6));
			editor.putBoolean("6", true);
			backupadpter.oCheckeditems.put("7", oArrayList.get(7));
			editor.putBoolean("7", true);
			backupadpter.oCheckeditems.put("8", oArrayList.get(8));
			editor.putBoolean("8", true);

			editor.commit();
		} else if (userInput.equalsIgnoreCase("Clear all")
				|| userInput.equalsIgnoreCase("Clearall")
				|| userInput.equalsIgnoreCase("UnSchedule all")
				|| userInput.equalsIgnoreCase("UnScheduleall")) {

			// only clears when every item is currently selected
			if (backupadpter.oCheckeditems.containsKey("0")
					&& backupadpter.oCheckeditems.containsKey("1")
					&& backupadpter.oCheckeditems.containsKey("2")
					&& backupadpter.oCheckeditems.containsKey("3")
					&& backupadpter.oCheckeditems.containsKey("4")
					&& backupadpter.oCheckeditems.containsKey("5")
					&& backupadpter.oCheckeditems.containsKey("6")
					&& backupadpter.oCheckeditems.containsKey("7")
					&& backupadpter.oCheckeditems.containsKey("8")) {
				backupadpter.oCheckeditems.remove("0");
				editor.putBoolean("0", false);

				backupadpter.oCheckeditems.remove("1");
				editor.putBoolean("1", false);

				backupadpter.oCheckeditems.remove("2");
				editor.putBoolean("2", false);

				backupadpter.oCheckeditems.remove("3");
				editor.putBoolean("3", false);

				backupadpter.oCheckeditems.remove("4");
				editor.putBoolean("4", false);

				backupadpter.oCheckeditems.remove("5");
				editor.putBoolean("5", false);

				backupadpter.oCheckeditems.remove("6");
				editor.putBoolean("6", false);

				backupadpter.oCheckeditems.remove("7");
				editor.putBoolean("7", false);

				backupadpter.oCheckeditems.remove("8");
				editor.putBoolean("8", false);
			}
			// The commit runs even when the guard above left everything unchanged.
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Cancel")
				|| userInput.equalsIgnoreCase("Schedule Cancel")
				|| userInput.equalsIgnoreCase("ScheduleCancel")
				|| userInput.equalsIgnoreCase("Cancel Schedule")
				|| userInput.equalsIgnoreCase("CancelSchedule")) {
			finish();
		} else if (userInput.equalsIgnoreCase("Next")) {
			if (backupadpter.oCheckeditems.size() == 0) {
				Toast.makeText(context, R.string.scheduleSelectfilesAlert,
						Toast.LENGTH_SHORT).show();
			} else {
				backupadpter.oCheckeditems.size();
			}

		} else {
			// Any phrase not matched by the branches above gets this toast and changes nothing.
			Toast.makeText(context, R.string.notrecognized, Toast.LENGTH_SHORT)
					.show();
		}

		// Voice commands change oCheckeditems without touching the row views, so the adapter is
		// notified to redraw the checkboxes.
		backupadpter.notifyDataSetChanged();
	}
}
