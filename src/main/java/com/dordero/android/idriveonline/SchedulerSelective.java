/*
 * Shows a dialog listing nine backup categories with checkboxes, lets the user pick them by
 * tapping or by spoken commands, and hands the picked set to a ScheduleBackup dialog. Checked
 * state is kept in two places that each action updates together: the adapter's oCheckeditems,
 * keyed by the position string "0" to "8" with the name from oArrayList, and a per-user
 * SharedPreferences file with boolean entries under the same keys, written through the static
 * editor. Unless the "from_scheduleLayout" argument is true, onResume starts a listening cycle and
 * onPause stops it. Each end of speech, result or restartable error starts a fresh recognizer. A
 * SilenceTimer armed in onReadyForSpeech reports a timeout after 3 seconds without speech.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dordero.android.idriveonline.util.SchedulebackAdaptor;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/* File				:			SchedulerSelective.java
 * Uses				:			SchedulerSelective fragment is used to select the item to schedule.
 * Purpose			:			In this fragment user can selects the items to schedule.
 */
@SuppressLint({ "NewApi", "ValidFragment" })
public class SchedulerSelective extends IDriveDialogFragment implements
		RecognitionListener {
	// Read in onCreate from the "from_scheduleLayout" argument, so arguments must be set before
	// onCreate runs; when true, onResume and onPause neither start nor stop speech recognition.
	private boolean isFromVoiceCommands;

	// Set false in onAttach and back to true in onDetach, so it is true only while the fragment is
	// detached.
	boolean isFirstTime = true;
	// Used for preferences, toasts and recognizer creation; only the Context constructor sets it,
	// so the no-arg constructor leaves it null.
	Context context;

	ListView olistView; // ListView
	SchedulebackAdaptor oBackupAllAdapter; // Instance for custom adapter
											// SchedulebackAdaptor
	static Editor editor = null; // Editor instance to save checked status and
									// values
	SharedPreferences pref = null;
	Bundle args;
	Button oDoneButton; // Done button
	Button oCancelButton; // Cancel button
	// Holds the names stored as checked values. onCreateView inserts the nine names at indexes 0
	// to 8 each time it runs, and inserts go to the front in order, so get(0) to get(8) return
	// these names even if the list already holds earlier copies.
	public static ArrayList<String> oArrayList = new ArrayList<String>(10);

	private View dialogView;
	private SpeechRecognizer speech = null;
	// Keeps the recognizer from the previous cycle, so that recognizer is not destroyed the moment
	// a new cycle begins.
	private SpeechRecognizer previousSpeech = null;
	private Timer speechTimeout = null;

	// Runs on the Timer's own thread and reports a speech timeout through onError, which moves the
	// restart onto the UI thread.
	public class SilenceTimer extends TimerTask {
		@Override
		public void run() {
			onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		}
	}

	// Leaves context null.
	public SchedulerSelective() {
	}

	@SuppressLint("ValidFragment")
	public SchedulerSelective(Context con) {
		context = con;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retains this instance across configuration changes, so the fields, including the
		// recognizers and context, carry over.
		setRetainInstance(true);
		isFromVoiceCommands = getArguments().getBoolean("from_scheduleLayout");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isFirstTime = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isFirstTime = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.scheduler, container, false);
		if (getDialog() != null) {
			getDialog().setTitle(R.string.oScheduleFiles);
			getDialog().setCancelable(true);
			// Outside taps do not close the dialog, but back does.
			getDialog().setCanceledOnTouchOutside(false);
		}
		olistView = (ListView) dialogView.findViewById(R.id.backupalllist);
		oDoneButton = (Button) dialogView.findViewById(R.id.Done);
		oDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one category must be checked before moving on; otherwise a toast is
				// shown and the dialog stays open.
				if (oBackupAllAdapter.oCheckeditems.size() == 0) {
					Toast.makeText(context, R.string.oscheduletoasterror, Toast.LENGTH_SHORT)
							.show();
				} else if (oBackupAllAdapter.oCheckeditems.size() > 0) {
					// This dialog is closed first, then ScheduleBackup is given the context and
					// the adapter's checked items.
					dismiss();
					args = new Bundle();
					ScheduleBackup scheduleBackup = ScheduleBackup
							.newInstance();
					scheduleBackup.setContext(context);
					scheduleBackup.setItem(oBackupAllAdapter.oCheckeditems);
					try {
						FragmentTransaction ft = getActivity()
								.getSupportFragmentManager().beginTransaction();
						// The dialog is added only if the back stack allows it.
						// commitAllowingStateLoss lets the commit go through after state is saved,
						// and an IllegalStateException is printed and otherwise ignored.
						if (ft.isAddToBackStackAllowed()) {
							ft.add(scheduleBackup, "dialog");
							ft.addToBackStack(null);
							ft.commitAllowingStateLoss();
						}
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
			}
		});
		oCancelButton = (Button) dialogView.findViewById(R.id.Cancel);
		oCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Display labels in the same order as the oArrayList names and the preference keys "0" to
		// "8"; the row position links all three.
		String[] backupAllList = { getResources().getString(R.string.oContact),
				getResources().getString(R.string.oCalendar),
				getResources().getString(R.string.oSms),
				getResources().getString(R.string.oCallLog),
				getResources().getString(R.string.oPhotos),
				getResources().getString(R.string.oVideo),
				getResources().getString(R.string.oMusic),
				getResources().getString(R.string.oApps),
				getResources().getString(R.string.oOtherfiles), };

		oArrayList.add(0, "Contacts");
		oArrayList.add(1, "Calendar");
		oArrayList.add(2, "Sms");
		oArrayList.add(3, "CallLogs");
		oArrayList.add(4, "Photos");
		oArrayList.add(5, "Videos");
		oArrayList.add(6, "Music");
		oArrayList.add(7, "Apps");
		oArrayList.add(8, "OtherFiles");

		oBackupAllAdapter = new SchedulebackAdaptor(getActivity(),
				backupAllList);

		// Preferences are per user. The editor is static and is taken here from this instance's
		// preferences.
		if (pref == null) {
			// The preferences file is named per user and loaded once per instance.
			pref = context.getSharedPreferences(Utility
					.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		}
		// Reassigned on every view creation, so the static editor writes to the preferences of the
		// most recently created instance.
		editor = pref.edit();
		olistView.setAdapter(oBackupAllAdapter);
		olistView.setOnItemClickListener(listOnclickListener);
		return dialogView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts listening only when the dialog was not opened from voice commands.
		if (!isFromVoiceCommands)
			startVoiceRecognitionCycle();
	}

	// Destroys the recognizer from two cycles back, keeps the current one as previous, and starts
	// a new one with this fragment as listener. For example, after A and B have run, the next
	// cycle destroys A, keeps B and creates C. Requests free-form recognition with partial
	// results.
	public void startVoiceRecognitionCycle() {
		if (previousSpeech != null)
			previousSpeech.destroy();
		previousSpeech = speech;
		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(SchedulerSelective.this);
		Intent recognizerIntent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				context.getPackageName());
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		speech.startListening(recognizerIntent);
		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText(getActivity().getApplicationContext(),
				"Listening Voice", 0).show();
	}

	// Cancels the silence timer and destroys both the current and the previous recognizer, nulling
	// them so a late onError restart finds speech null and returns.
	public void stopVoiceRecognition() {
		if (speechTimeout != null) {
			speechTimeout.cancel();
		}
		if (speech != null) {
			speech.destroy();
			speech = null;
		}
		if (previousSpeech != null) {
			previousSpeech.destroy();
			previousSpeech = null;
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		// Speech has started, so the 3-second silence timeout must not fire; relies on
		// onReadyForSpeech having created the timer.
		speechTimeout.cancel();
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		// Starts the next listening cycle as soon as speech ends, so listening continues without a
		// gap.
		startVoiceRecognitionCycle();
	}

	@Override
	public void onError(int error) {
		// Restart listening unless the recognizer is busy, the client failed or permission is missing
		boolean needsRestart = true;
		// ERROR_RECOGNIZER_BUSY, ERROR_CLIENT and ERROR_INSUFFICIENT_PERMISSIONS suppress a restart.
		// Network, audio, timeout, no-match, server and unknown errors all restart listening.
		switch (error) {
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
		case SpeechRecognizer.ERROR_NETWORK:
			break;
		case SpeechRecognizer.ERROR_AUDIO:
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
		case SpeechRecognizer.ERROR_NO_MATCH:
		case SpeechRecognizer.ERROR_SERVER:
			break;
		case SpeechRecognizer.ERROR_CLIENT:
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			needsRestart = false;
			break;
		default:
			break;
		}
		if (!needsRestart)
			return;
		// onError can come from the SilenceTimer thread, so the restart runs on the UI thread. It
		// is skipped when the fragment is detached or listening has been stopped.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (speech == null)
						return;
					// Cancels the current recognizer before a new cycle replaces it.
					speech.cancel();
					startVoiceRecognitionCycle();
				}
			});
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		// Cancels any earlier timer so only one silence timeout is pending, then arms a new 3000
		// ms one.
		if (speechTimeout != null)
			speechTimeout.cancel();
		speechTimeout = new Timer();
		speechTimeout.schedule(new SilenceTimer(), 3000);
	}

	@Override
	public void onResults(Bundle results) {
		// Listening restarts before the results are handled; the first entry in the list is taken
		// as the user's words.
		startVoiceRecognitionCycle();
		ArrayList<String> strlist = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String userInput = strlist.get(0);
		// Creates the preferences and editor if they are not set yet, since results may arrive
		// before the list has created them.
		if (pref == null) {
			pref = context.getSharedPreferences(Utility
					.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		// Each phrase is compared as a whole string, ignoring case. A match checks one category by
		// key. For example, "select SMS" matches "Select sms" and puts key "2" with the name
		// "Sms", then saves "2" as true. Saying an already-checked category leaves it checked.
		if (userInput.equalsIgnoreCase("Contacts")
				|| userInput.equalsIgnoreCase("Contact")
				|| userInput.equalsIgnoreCase("Schedule Contact")
				|| userInput.equalsIgnoreCase("ScheduleContact")
				|| userInput.equalsIgnoreCase("Select Contact")) {
			oBackupAllAdapter.oCheckeditems.put("0", oArrayList.get(0));
			editor.putBoolean("0", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Calendar")
				|| userInput.equalsIgnoreCase("Schedule Calendar")
				|| userInput.equalsIgnoreCase("ScheduleCalendar")
				|| userInput.equalsIgnoreCase("Select Calendar")
				|| userInput.equalsIgnoreCase("Calender")
				|| userInput.equalsIgnoreCase("Schedule Calender")
				|| userInput.equalsIgnoreCase("ScheduleCalender")
				|| userInput.equalsIgnoreCase("Select Calender")) {
			oBackupAllAdapter.oCheckeditems.put("1", oArrayList.get(1));
			editor.putBoolean("1", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Sms")
				|| userInput.equalsIgnoreCase("Schedule Sms")
				|| userInput.equalsIgnoreCase("ScheduleSms")
				|| userInput.equalsIgnoreCase("Select sms")) {
			oBackupAllAdapter.oCheckeditems.put("2", oArrayList.get(2));
			editor.putBoolean("2", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Call logs")
				|| userInput.equalsIgnoreCase("calllogs")
				|| userInput.equalsIgnoreCase("Schedule Call logs")
				|| userInput.equalsIgnoreCase("ScheduleCall logs")
				|| userInput.equalsIgnoreCase("Select calllogs")) {
			oBackupAllAdapter.oCheckeditems.put("3", oArrayList.get(3));
			editor.putBoolean("3", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Photos")
				|| userInput.equalsIgnoreCase("Schedule Photos")
				|| userInput.equalsIgnoreCase("SchedulePhotos")
				|| userInput.equalsIgnoreCase("Select Photos")) {
			oBackupAllAdapter.oCheckeditems.put("4", oArrayList.get(4));
			editor.putBoolean("4", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Videos")
				|| userInput.equalsIgnoreCase("Schedule Videos")
				|| userInput.equalsIgnoreCase("ScheduleVideos")
				|| userInput.equalsIgnoreCase("Select Videos")) {
			oBackupAllAdapter.oCheckeditems.put("5", oArrayList.get(5));
			editor.putBoolean("5", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Music")
				|| userInput.equalsIgnoreCase("Schedule Music")
				|| userInput.equalsIgnoreCase("ScheduleMusic")
				|| userInput.equalsIgnoreCase("Select Music")) {
			oBackupAllAdapter.oCheckeditems.put("6", oArrayList.get(6));
			editor.putBoolean("6", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Apps")
				|| userInput.equalsIgnoreCase("App")
				|| userInput.equalsIgnoreCase("Schedule Apps")
				|| userInput.equalsIgnoreCase("ScheduleApps")
				|| userInput.equalsIgnoreCase("Select Apps")) {
			oBackupAllAdapter.oCheckeditems.put("7", oArrayList.get(7));
			editor.putBoolean("7", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Other files")
				|| userInput.equalsIgnoreCase("Otherfiles")
				|| userInput.equalsIgnoreCase("Schedule Otherfiles")
				|| userInput.equalsIgnoreCase("ScheduleOtherfiles")
				|| userInput.equalsIgnoreCase("Select Otherfiles")) {
			oBackupAllAdapter.oCheckeditems.put("8", oArrayList.get(8));
			editor.putBoolean("8", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Select all")
				|| userInput.equalsIgnoreCase("Selectall")
				|| userInput.equalsIgnoreCase("Schedule all")
				|| userInput.equalsIgnoreCase("Scheduleall")) {
			// Checks all nine categories and saves them with a single commit.
			oBackupAllAdapter.oCheckeditems.put("0", oArrayList.get(0));
			editor.putBoolean("0", true);
			oBackupAllAdapter.oCheckeditems.put("1", oArrayList.get(1));
			editor.putBoolean("1", true);
			oBackupAllAdapter.oCheckeditems.put("2", oArrayList.get(2));
			editor.putBoolean("2", true);
			oBackupAllAdapter.oCheckeditems.put("3", oArrayList.get(3));
			editor.putBoolean("3", true);
			oBackupAllAdapter.oCheckeditems.put("4", oArrayList.get(4));
			editor.putBoolean("4", true);
			oBackupAllAdapter.oCheckeditems.put("5", oArrayList.get(5));
			editor.putBoolean("5", true);
			oBackupAllAdapter.oCheckeditems.put("6", oArrayList.get(6));
			editor.putBoolean("6", true);
			oBackupAllAdapter.oCheckeditems.put("7", oArrayList.get(7));
			editor.putBoolean("7", true);
			oBackupAllAdapter.oCheckeditems.put("8", oArrayList.get(8));
			editor.putBoolean("8", true);
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Clear all")
				|| userInput.equalsIgnoreCase("Clearall")
				|| userInput.equalsIgnoreCase("UnSchedule all")
				|| userInput.equalsIgnoreCase("UnScheduleall")) {
			// Clears only when all nine are checked. If just "0" and "3" are checked, both stay
			// checked; the commit below still runs with nothing staged.
			if (oBackupAllAdapter.oCheckeditems.containsKey("0")
					&& oBackupAllAdapter.oCheckeditems.containsKey("1")
					&& oBackupAllAdapter.oCheckeditems.containsKey("2")
					&& oBackupAllAdapter.oCheckeditems.containsKey("3")
					&& oBackupAllAdapter.oCheckeditems.containsKey("4")
					&& oBackupAllAdapter.oCheckeditems.containsKey("5")
					&& oBackupAllAdapter.oCheckeditems.containsKey("6")
					&& oBackupAllAdapter.oCheckeditems.containsKey("7")
					&& oBackupAllAdapter.oCheckeditems.containsKey("8")) {
				oBackupAllAdapter.oCheckeditems.remove("0");
				editor.putBoolean("0", false);
				oBackupAllAdapter.oCheckeditems.remove("1");
				editor.putBoolean("1", false);
				oBackupAllAdapter.oCheckeditems.remove("2");
				editor.putBoolean("2", false);
				oBackupAllAdapter.oCheckeditems.remove("3");
				editor.putBoolean("3", false);
				oBackupAllAdapter.oCheckeditems.remove("4");
				editor.putBoolean("4", false);
				oBackupAllAdapter.oCheckeditems.remove("5");
				editor.putBoolean("5", false);
				oBackupAllAdapter.oCheckeditems.remove("6");
				editor.putBoolean("6", false);
				oBackupAllAdapter.oCheckeditems.remove("7");
				editor.putBoolean("7", false);
				oBackupAllAdapter.oCheckeditems.remove("8");
				editor.putBoolean("8", false);

			}
			editor.commit();
		} else if (userInput.equalsIgnoreCase("Cancel")
				|| userInput.equalsIgnoreCase("Schedule Cancel")
				|| userInput.equalsIgnoreCase("ScheduleCancel")
				|| userInput.equalsIgnoreCase("Cancel Schedule")
				|| userInput.equalsIgnoreCase("CancelSchedule")) {
			// Closes the dialog; onPause then stops listening.
			dismiss();
		} else if (userInput.equalsIgnoreCase("Next")) {
			// Works like the Done button but opens ScheduleBackup with show() instead of a
			// back-stack transaction, and ignores an IllegalStateException without printing it.
			if (oBackupAllAdapter.oCheckeditems.size() == 0) {
				Toast.makeText(context, R.string.oscheduletoasterror, Toast.LENGTH_SHORT).show();
			} else if (oBackupAllAdapter.oCheckeditems.size() > 0) {

				dismiss();
				Bundle args = new Bundle();
				ScheduleBackup scheduleBackup = ScheduleBackup
						.newInstance();
				scheduleBackup.setContext(context);
				scheduleBackup.setItem(oBackupAllAdapter.oCheckeditems);
				try {
					scheduleBackup.show(getActivity()
							.getSupportFragmentManager(), "dialog");
				} catch (IllegalStateException ie) {
				}
			}

		} else {
			// No phrase matched, so the user is asked to speak again.
			Toast.makeText(context, R.string.oSpeakAgain, Toast.LENGTH_SHORT).show();
		}

		// Refreshes the rows so their checkboxes match the checked items changed above.
		oBackupAllAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops recognition only in the mode where onResume started it.
		if (!isFromVoiceCommands)
			stopVoiceRecognition();
	}

	// Toggles the tapped row. For example, tapping row 4 while "4" is unchecked puts "4" with
	// "Photos", saves "4" as true and ticks the box; tapping it again removes it and saves false.
	final OnItemClickListener listOnclickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			if (pref == null) {
				pref = context.getSharedPreferences(Utility
						.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
			}
			if (editor == null) {
				editor = pref.edit();
			}
			try {
				olistView.getChildAt(position);
				final CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.checkBox);
				// Taps on rows whose checkbox is hidden change nothing.
				if (checkBox.getVisibility() == CheckBox.VISIBLE) {
					if (oBackupAllAdapter.oCheckeditems.containsKey(""
							+ position)) {
						oBackupAllAdapter.oCheckeditems.remove(position + "");
						editor.putBoolean("" + position, false);
						checkBox.setChecked(false);
					} else {
						oBackupAllAdapter.oCheckeditems.put(position + "",
								oArrayList.get(position));
						editor.putBoolean("" + position, true);
						checkBox.setChecked(true);
					}
					editor.commit();
				}
			} catch (Exception e) {
				// Nothing
			}
		}
	};

}
