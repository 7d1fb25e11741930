/*
 * Shows a dialog where the user picks backup weekdays and a time, either by tapping or by voice
 * commands. It saves the choices to a per-user preferences file and registers repeating
 * AlarmManager alarms that target ScheduleBroadcastReciever. When startAutoBackup runs, it checks
 * whether the current time is within ten minutes after the saved time on a selected day, and if so
 * starts backing up the categories flagged under the keys "0" to "8" through CallBackup. Much of
 * the state is static and shared by every instance: pref, editor, frequency, the selected days and
 * time, and the day counter. setContext and setItem must be called before the dialog is shown,
 * because creating the view, saving and scheduling all read context and items.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;
import com.dordero.android.idriveonline.util.SchedulebackAdaptor;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "ValidFragment" })
public class ScheduleBackup extends IDriveDialogFragment implements RecognitionListener , View.OnClickListener {

	// Set through setContext. It names the per-user preferences file and is used for the time
	// picker, alarms and notifications, so it must be non-null before onCreateView runs.
	Context context;
	// Static, so a later instance that only runs setScheduleInPreference or CallBackup still sees
	// what an earlier setItem stored. Each key of this map is written to preferences as a true
	// flag.
	static SchedulebackAdaptor.Checkeditems items;
	Button cancel, save, set_time;

	CheckBox daily, no_schedule, check_mon, check_tue, check_wed, check_thu,
			check_fri, check_sat, check_sun;

	// Copy of the persisted PREF_SCHEDULE_DAY list, in the form "Monday,Friday,". It is read when
	// the view is created and updated by setDaySelected.
	static String selectedDays;
	// Copy of the persisted PREF_SCHEDULE_TIME label. Null or empty means no time has been saved,
	// and the cancel and back paths use that to clear the stored days.
	static String timeSelected;
	// Counts the checked day boxes. When it reaches 7, onClick and onResults switch to daily, and
	// when it falls to 0, onClick switches to no schedule.
	static int noOfDaysSelected = 0;

	// One of "none" (individual days), "daily" or "noSchedule". Because it is static it outlives
	// the dialog, and setAlarmManager reads it to choose one daily alarm or one weekly alarm per
	// day.
	public static String frequency = "none";
	// Once true, cancelling no longer wipes the day and time fields.
	public static boolean save_clicked = false;

	// The "hh:mm AM" label from the last time-picker choice. An empty value means no new time was
	// picked, so save leaves PREF_SCHEDULE_TIME as it is.
	private String timeFrequency_temp = "";

	// Working list of selected days, each followed by a comma. It is seeded from preferences only
	// while empty, so a retained fragment does not append the same days twice.
	StringBuffer selectedDays_new = new StringBuffer(50);
	// Shared static handles that many methods reassign. The editor is created lazily, so any
	// method that can run first must have pref set before it calls pref.edit().
	public static SharedPreferences pref;
	static SharedPreferences.Editor editor;

	// Maps day names to Calendar.DAY_OF_WEEK numbers, Sunday 1 through Saturday 7, for the alarm
	// scheduling and the next-day display.
	HashMap<String, Integer> dayMap = new HashMap<String, Integer>();

	// Category names whose positions 0 to 8 match the preference keys "0" to "8" that CallBackup
	// reads.
	ArrayList<String> oArrayList = new ArrayList<String>(10);

	// Set to the current time when the view is created. The hour and minute become the time
	// picker's starting values, and cal is later reused to build alarm trigger times.
	private Calendar cal;
	private int hourOfDay;
	private int minute;
	// Static copies of the last picked hour (24-hour form) and minute. The persisted values under
	// PREF_SCHEDULE_HOUR and PREF_SCHEDULE_MINUTE are the ones setAlarmManager actually reads.
	static int hour_of_day = 0;
	static int minute_of_hour = 0;

	private View dialogView;

	int year;
	int month;
	int day;
	// Calendar.AM_PM of the last picked time, where 0 means AM and 1 means PM.
	private int ampm;

	// The live recognizer, created by startVoiceRecognitionCycle and destroyed by
	// stopVoiceRecognition.
	private SpeechRecognizer speech = null;
	// Fires SilenceTimer three seconds after the recognizer reports it is ready. It is replaced
	// each time, so only one timer is pending at once.
	private Timer speechTimeout = null;
	// When true, onPause leaves voice recognition running.
	boolean isFromVoiceCommands;
	boolean isFirstTime =true;

	// Stores into the static field, so every instance, including ones that never show a dialog,
	// shares the same category selection.
	public void setItem(SchedulebackAdaptor.Checkeditems items) {
		ScheduleBackup.items = items;
	}

	public void setContext(Context con) {
		context = con;
	}


	// Takes no arguments; callers must still supply the context and items through the setters.
	public static ScheduleBackup newInstance() {
		ScheduleBackup fragment = new ScheduleBackup();
		return fragment;
	}

	Context splContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used for toasts, so they still work after the hosting
		// activity goes away.
		splContext = activity.getApplicationContext();
		// isFirstTime is false while attached and goes back to true on detach.
		isFirstTime=false;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		isFirstTime =true;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Keeps this fragment, and so its non-static fields, across configuration changes instead
	    // of building a new one.
	    setRetainInstance(true);
	}

	 @Override
	    public void onDestroyView() {
	            // Clearing the dismiss message keeps a retained dialog from being dismissed when
	            // its view is torn down during a configuration change.
	            if (getDialog() != null && getRetainInstance())
	                getDialog().setDismissMessage(null);
	        super.onDestroyView();
	    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.schedule_backup, container,
				false);
		if(getDialog()!=null)
		{
			getDialog().setTitle(R.string.schedule_backup);
			getDialog().setCancelable(true);
			// The dialog can be cancelled with the back key but not by tapping outside it.
			getDialog().setCanceledOnTouchOutside(false);	
		}
		// This lookup is replaced further down by the lookup through R.id.set_time_btn. That later
		// button is the one that gets the listener and the label text.
		set_time = (Button) dialogView.findViewById(2131099790);
		daily = (CheckBox) dialogView.findViewById(R.id.checkBox_daily);
		no_schedule = (CheckBox) dialogView.findViewById(R.id.id_schedule);
		check_mon = (CheckBox) dialogView.findViewById(R.id.checkBox_monday);
		check_tue = (CheckBox) dialogView.findViewById(R.id.checkBox_tuesday);
		check_wed = (CheckBox) dialogView
				.findViewById(R.id.checkBox_wednesday);
		check_thu = (CheckBox) dialogView.findViewById(R.id.checkBox_thursday);
		check_fri = (CheckBox) dialogView.findViewById(R.id.checkBox_friday);
		check_sat = (CheckBox) dialogView.findViewById(R.id.checkBox_saturday);
		check_sun = (CheckBox) dialogView.findViewById(R.id.checkBox_sunday);

		// All nine boxes route to onClick(View) below, which tells them apart by view id.
		check_mon.setOnClickListener(this);
		check_tue.setOnClickListener(this);
		check_wed.setOnClickListener(this);
		check_thu.setOnClickListener(this);
		check_fri.setOnClickListener(this);
		check_sat.setOnClickListener(this);
		check_sun.setOnClickListener(this);
		daily.setOnClickListener(this);
		no_schedule.setOnClickListener(this);

		// The file name depends on the user, so schedules are kept per account. This line needs
		// context set first.
		pref = getActivity().getApplicationContext().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		editor = pref.edit();

		selectedDays = pref.getString("PREF_SCHEDULE_DAY", null);

		// The number of days equals the number of commas, because every entry ends with one:
		// "Monday,Friday," is 14 characters and 12 without commas, which gives 2.
		if (selectedDays != null && selectedDays_new.length() == 0) {
			selectedDays_new.append(selectedDays);
			noOfDaysSelected = selectedDays.length() - selectedDays.replace(",", "").length();
		}
		
		
		// Back and Home are always consumed, so the handler returns true and the dialog does not
		// get these keys. In daily or day mode, a time with no days is cleared, and the days are
		// cleared when no time was saved or the label is still "Set Time".
		dialogView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean consumed = false;
				if(keyCode== KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
					if (frequency.equals("daily") || frequency.equals("none") ) {

						if (selectedDays == null || selectedDays.equals(""))
							editor.putString("PREF_SCHEDULE_TIME", null);

						if (timeSelected == null ||  set_time.getText().equals("Set Time") )
							editor.putString("PREF_SCHEDULE_DAY", null);

						// Resets the saved marker that setScheduleInPreference sets to true.
						editor.putBoolean("Save Clicked", false);
						editor.commit();

					}
					     consumed = true;
				}

				
				return consumed;
			}
		});

			
		// Restores the checkbox states from the boolean flags written by onClick, setDays,
		// checkalldays and clearFields.
		daily.setChecked(pref.getBoolean("daily", false));
		no_schedule.setChecked(pref.getBoolean("id_schedule", false));
		check_mon.setChecked(pref.getBoolean("monday", false));
		check_tue.setChecked(pref.getBoolean("tuesday", false));
		check_wed.setChecked(pref.getBoolean("wednesday", false));
		check_thu.setChecked(pref.getBoolean("thursday", false));
		check_fri.setChecked(pref.getBoolean("friday", false));
		check_sat.setChecked(pref.getBoolean("saturday", false));
		check_sun.setChecked(pref.getBoolean("sunday", false));

		set_time = (Button) dialogView.findViewById(R.id.set_time_btn);
		// Opening the time picker counts as choosing a day schedule, so the no-schedule box and
		// its flag are cleared and frequency becomes "none" first.
		set_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				editor.putBoolean("id_schedule", false);
				no_schedule.setChecked(false);
				frequency = "none";
				editor.commit();	
				showTimePickerDialog();
			}
		});

		timeSelected = pref.getString("PREF_SCHEDULE_TIME", null);
		
		// Shows the stored time label, or the default string when nothing is stored.
		if(timeSelected!=null && !timeSelected.equals(""))
			  set_time.setText(timeSelected);
		else
			 set_time.setText(R.string.set_time);
		
		save = (Button) dialogView.findViewById(R.id.save_btn);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The default label is recognised only by equality with the literal "Set Time". If
				// neither of the first two checks matches, at least one day is ticked, so the
				// third condition reduces to "a time is set", and the last else means days were
				// ticked but no time was set.
				if (frequency.equals("daily") || frequency.equals("none")) {
					if (!check_mon.isChecked()
							&& !check_fri.isChecked()
							&& !check_sat.isChecked()
							&& !check_thu.isChecked()
							&& !check_tue.isChecked()
							&& !check_wed.isChecked()
							&& !check_sun.isChecked()
							&& set_time.getText().toString()
									.equals("Set Time")) {
						Toast.makeText(splContext,
								R.string.select_time_days_to_backup_data,
								Toast.LENGTH_SHORT).show();
					} else if (!check_mon.isChecked()
							&& !check_sun.isChecked()
							&& !check_fri.isChecked()
							&& !check_sat.isChecked()
							&& !check_thu.isChecked()
							&& !check_tue.isChecked()
							&& !check_wed.isChecked()
							&& !set_time.getText().toString()
									.equals("Set Time")) {
						Toast.makeText(splContext,
								R.string.please_select_days_to_schedule_backup,
								Toast.LENGTH_SHORT).show();

					} else if (!check_mon.isChecked()
							&& !check_sun.isChecked()
							&& !check_fri.isChecked()
							&& !check_sat.isChecked()
							&& !check_thu.isChecked()
							&& !check_tue.isChecked()
							&& !check_wed.isChecked()
							|| !set_time.getText().toString()
									.equals("Set Time")) {

						// Order matters: categories and days are written before setAlarmManager
						// runs, because it reads PREF_SCHEDULE_DAY back from preferences along
						// with the hour and minute the picker stored.
						save_clicked = true;
						setScheduleInPreference();

						setDays(selectedDays_new.toString());
						if(timeFrequency_temp!="")
						  setTimeFrequency(timeFrequency_temp);

						setAlarmManager(context);

						// Notifies listeners of the save, closes the dialog, and also finishes the
						// host when it is ScheduleBackupSettingsActivity.
						sendbroadcastForSaveClicked(context);
						dismiss();
						
						if (context instanceof ScheduleBackupSettingsActivity)
							((ScheduleBackupSettingsActivity) context).finish();

					} else {
						Toast.makeText(splContext,
								R.string.please_set_time_to_schedule_backup,
								Toast.LENGTH_SHORT).show();
			    }
				} else if (frequency.equals("noSchedule")) {
					Toast.makeText(splContext,
							R.string.select_time_days_to_backup_data,
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		cancel = (Button) dialogView.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Before any save, cancelling wipes the boxes, the day list and the time label.
				if (save_clicked != true)
					clearFields();

				if (frequency.equals("daily") || frequency.equals("none")) {

					if (selectedDays == null || selectedDays.equals(""))
						editor.putString("PREF_SCHEDULE_TIME", null);

					// With no saved time, or the default label still shown, every day flag is
					// cleared and the no-schedule flag is turned on.
					if (timeSelected == null
							|| set_time.getText().equals("Set Time")) {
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
					}

					editor.commit();

				}
				dismiss();
			}

		});

		 // Snapshot of the current date and time. Only the hour and minute are read later, as the
		 // time picker's defaults.
		 cal = Calendar.getInstance();

		 hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

		 minute = cal.get(Calendar.MINUTE);

		 ampm = cal.get(Calendar.AM_PM);

		 year = cal.get(Calendar.YEAR);

		 month = cal.get(Calendar.MONTH);
		 day = cal.get(Calendar.DATE);

		// Must run before setAlarmManager, getDayToDisplay or getKey use dayMap; those methods
		// also call it again themselves where needed.
		initialiseDaymap();

		return dialogView;
	}

	// Static, so it works without a dialog. The implicit broadcast carries only this action and no
	// extras.
	public static void sendbroadcastForSaveClicked(Context context) {
		Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction("com.dordero.android.idriveonline.scheduleBackup");

		context.sendBroadcast(broadcastIntent);
	}

	// First resets all nine category keys "0" to "8" to false, then sets every key in items to
	// true. The result is exactly the current selection, with no leftovers from an earlier save;
	// items must be non-null.
	public void setScheduleInPreference() {
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		Set<String> itemset = items.keySet();
		if (editor == null)
			editor = pref.edit();

		editor.putBoolean("Save Clicked", true);
		for (int i = 0; i <= 8; i++)
			editor.putBoolean("" + i, false);
		Iterator<String> itemsetIterator = itemset.iterator();

		while (itemsetIterator.hasNext()) {
			String item = itemsetIterator.next();

			editor.putBoolean(item, true);
		}
		editor.commit();
	}

	// Only ever turns flags on; days that were unchecked were already turned off by onClick. The
	// daily flag is set only when all seven names appear in Monday-to-Sunday order, which is how
	// the daily checkbox and voice command write them.
	private void setDays(String days) {
		if (days.contains("Monday"))
			editor.putBoolean("monday", true);
		if (days.contains("Tuesday"))
			editor.putBoolean("tuesday", true);
		if (days.contains("Wednesday"))
			editor.putBoolean("wednesday", true);
		if (days.contains("Thursday"))
			editor.putBoolean("thursday", true);
		if (days.contains("Friday"))
			editor.putBoolean("friday", true);
		if (days.contains("Saturday"))
			editor.putBoolean("saturday", true);
		if (days.contains("Sunday"))
			editor.putBoolean("sunday", true);
		if (days.contains("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday"))
			editor.putBoolean("daily", true);

		editor.putString("PREF_SCHEDULE_DAY", days);

		editor.commit();
	}

	public void initialiseDaymap() {

		// The numbers equal the Calendar constants SUNDAY=1 through SATURDAY=7, so they can be
		// passed straight to Calendar.DAY_OF_WEEK. Repeated calls just overwrite the same entries.
		dayMap.put("Sunday", 1);
		dayMap.put("Monday", 2);
		dayMap.put("Tuesday", 3);
		dayMap.put("Wednesday", 4);
		dayMap.put("Thursday", 5);
		dayMap.put("Friday", 6);
		dayMap.put("Saturday", 7);

	}

	// Starts from the time captured in onCreateView and shows a 12-hour clock, since the last
	// argument is false.
	private void showTimePickerDialog() {

		TimePickerDialog timePicker = new TimePickerDialog(context,
				TimePickerListener, hourOfDay, minute, false);
		timePicker.show();

	}

	// Persists the picked hour and minute for setAlarmManager, stores a Date holding that time for
	// getDayToDisplay, and builds the button label. For example, hour 14 and minute 5 give "02:05
	// PM"; hour 0 gives Calendar.HOUR 0, which becomes "00" and then "12", so the label is "12:00
	// AM".
	private TimePickerDialog.OnTimeSetListener TimePickerListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hour,
				int minute) {

			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);

			// The deprecated setters reset seconds, month and year. getDayToDisplay builds its
			// "current" Date with the same sequence of calls before comparing.
			Date d = new Date();
			 d.setHours(hour);
			 d.setMinutes(minute);
			 d.setDate(0); d.setMonth(0);
			 d.setSeconds(0); d.setYear(0);
			 setDate(d);
		
			setHour_of_day(hour);
			setMinute_of_hour(minute);

			String hour12format = Integer.toString(cal.get(Calendar.HOUR));
			if (hour12format.length() == 1)
				hour12format = "0" + hour12format;

			if (hour12format.equals("00"))
				hour12format = "12";

			String minute1 = Integer.toString(cal.get(Calendar.MINUTE));
			if (minute1.length() == 1)
				minute1 = "0" + minute1;

			ampm = cal.get(Calendar.AM_PM);

			String amPm = (ampm == 0) ? "AM" : "PM";
            
			// Held until save, which writes it to PREF_SCHEDULE_TIME; startAutoBackup later parses
			// this "hh:mm a" text.
			timeFrequency_temp=new String(hour12format+":"+minute1+" "+amPm);

			set_time.setText(hour12format + ":" + minute1 + " " + amPm);

		
		}
	};

	// setChecked does not fire the OnClickListener, so the counter is set to 7 directly instead of
	// being increased per box.
	private void checkalldays() {
		noOfDaysSelected = 7;
		check_mon.setChecked(true);
		check_tue.setChecked(true);
		check_wed.setChecked(true);
		check_thu.setChecked(true);
		check_fri.setChecked(true);
		check_sat.setChecked(true);
		check_sun.setChecked(true);

		if (editor == null)
			editor = pref.edit();

		editor.putBoolean("monday", true);
		editor.putBoolean("tuesday", true);

		editor.putBoolean("wednesday", true);
		editor.putBoolean("thursday", true);

		editor.putBoolean("friday", true);
		editor.putBoolean("saturday", true);

		editor.putBoolean("sunday", true);

		editor.commit();

	}

	// Resets the working list, the counter, the label and all day and daily flags. It does not
	// touch the no-schedule box or the stored PREF_SCHEDULE_DAY and PREF_SCHEDULE_TIME keys.
	private void clearFields() {
		if (editor == null)
			editor = pref.edit();

		noOfDaysSelected = 0;
		selectedDays_new.delete(0, selectedDays_new.length());
		set_time.setText(R.string.set_time);
		timeSelected = null;
		check_mon.setChecked(false);
		check_tue.setChecked(false);
		check_wed.setChecked(false);
		check_thu.setChecked(false);
		check_fri.setChecked(false);
		check_sat.setChecked(false);
		check_sun.setChecked(false);
		daily.setChecked(false);
		editor.putBoolean("monday", false);
		editor.putBoolean("tuesday", false);

		editor.putBoolean("wednesday", false);
		editor.putBoolean("thursday", false);

		editor.putBoolean("friday", false);
		editor.putBoolean("saturday", false);

		editor.putBoolean("sunday", false);
		editor.putBoolean("daily", false);

		editor.commit();
	}

	// By the time a click arrives, isChecked already shows the new state. Ticking a day only
	// changes memory, and its preference flag becomes true later in setDays; unticking writes
	// false at once.
	@Override
	public void onClick(View v) {

		if (editor == null)
			editor = pref.edit();
		int selected_id = v.getId();

		switch (selected_id) {

		case R.id.checkBox_daily:

			boolean checked = ((CheckBox) v).isChecked();

			if (checked) {
				frequency = "daily";
				editor.putBoolean("daily", true);
				no_schedule.setChecked(false);
				editor.putBoolean("id_schedule", false);
				// The daily choice replaces the list with the whole week instead of adding to it.
				selectedDays_new.delete(0, selectedDays_new.length());

				selectedDays_new
						.append("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,");
				checkalldays();

			} else {
				// Unticking daily clears every day, and the zero count check below then ticks the
				// no-schedule box.
				frequency = "noSchedule";
				editor.putBoolean("daily", false);
				clearFields();
			}

			break;

		case R.id.id_schedule:
			boolean checked11 = ((CheckBox) v).isChecked();
			if (checked11) {

				frequency = "noSchedule";

				clearFields();
			} else {
				editor.putBoolean("id_schedule", false);
			}

			break;
		case R.id.checkBox_monday:
			frequency = "none";
			boolean checked2 = ((CheckBox) v).isChecked();
			if (checked2) {
				// Adding a day also clears the no-schedule box, which stays cleared until the
				// count falls back to 0.
				noOfDaysSelected++;
				no_schedule.setChecked(false);

				selectedDays_new.append("Monday,");

			} else {
				daily.setChecked(false);
				editor.putBoolean("monday", false);
				// remove also lowers noOfDaysSelected, so the counter is not decreased here.
				remove(selectedDays_new, "Monday,");

			}
			break;

		case R.id.checkBox_tuesday:
			frequency = "none";
			boolean checked3 = ((CheckBox) v).isChecked();
			if (checked3) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Tuesday,");

			} else {
				daily.setChecked(false);
				editor.putBoolean("tuesday", false);
				remove(selectedDays_new, "Tuesday,");

			}
			break;

		case R.id.checkBox_wednesday:
			frequency = "none";
			boolean checked4 = ((CheckBox) v).isChecked();
			if (checked4) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Wednesday,");

			} else {
				daily.setChecked(false);
				editor.putBoolean("wednesday", false);
				remove(selectedDays_new, "Wednesday,");

			}
			break;

		case R.id.checkBox_thursday:
			frequency = "none";
			boolean checked5 = ((CheckBox) v).isChecked();
			if (checked5) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Thursday,");
			} else {
				daily.setChecked(false);
				editor.putBoolean("thursday", false);
				remove(selectedDays_new, "Thursday,");

			}
			break;

		case R.id.checkBox_friday:
			frequency = "none";
			boolean checked6 = ((CheckBox) v).isChecked();
			if (checked6) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Friday,");
			} else {
				daily.setChecked(false);
				editor.putBoolean("friday", false);
				remove(selectedDays_new, "Friday,");

			}
			break;

		case R.id.checkBox_saturday:
			frequency = "none";
			boolean checked7 = ((CheckBox) v).isChecked();
			if (checked7) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Saturday,");
			} else {
				daily.setChecked(false);
				editor.putBoolean("saturday", false);
				remove(selectedDays_new, "Saturday,");

			}
			break;

		case R.id.checkBox_sunday:
			frequency = "none";
			boolean checked8 = ((CheckBox) v).isChecked();
			if (checked8) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays_new.append("Sunday,");
			} else {
				daily.setChecked(false);
				editor.putBoolean("sunday", false);
				remove(selectedDays_new, "Sunday,");

			}
			break;
		default:
			break;
		}

		// Runs after every click. For example, ticking the seventh remaining day makes the count 7
		// and turns on daily, and unticking the only ticked day drops it to 0 and switches to no
		// schedule.
		if (noOfDaysSelected == 7) {
			daily.setChecked(true);
			frequency = "daily";
		}

		if (noOfDaysSelected == 0) {
			no_schedule.setChecked(true);
			clearFields();
			frequency = "noSchedule";
		}

		editor.commit();
	}

	// Deletes every occurrence of search and lowers the counter once per deletion. For example,
	// "Monday,Friday," with "Friday," becomes "Monday," and the count drops by 1, while a missing
	// entry changes nothing.
	void remove(StringBuffer sb, String search) {

		while (sb != null && (sb.indexOf(search) != -1)) {
			sb.delete(sb.indexOf(search), sb.indexOf(search) + search.length());
			noOfDaysSelected--;
		}
	}

	// The alarm service comes from ctx, but the preferences come from the context field. The
	// trigger is the calendar's current date at the stored hour and minute (0 when never stored),
	// with seconds and milliseconds cleared.
	public void setAlarmManager(Context ctx) {

		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		int hour = pref.getInt("PREF_SCHEDULE_HOUR", 0);
		int minute = pref.getInt("PREF_SCHEDULE_MINUTE", 0);

		if (cal == null)
			cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
          
		ArrayList<PendingIntent> intentArray = new ArrayList<PendingIntent>();
		AlarmManager alarm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		if (frequency.equals("daily")) {
			// Request code 0 and FLAG_UPDATE_CURRENT reuse a single PendingIntent, so cancelling
			// it first leaves only one daily alarm registered.
			Intent intent = new Intent(ctx, ScheduleBroadcastReciever.class);

			PendingIntent pintent = PendingIntent.getBroadcast(ctx, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.cancel(pintent);

			 // INTERVAL_DAY is 86,400,000 ms, 24 hours.
			 alarm.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),
			  AlarmManager.INTERVAL_DAY, pintent);

		} else {
			String selectedDay = pref.getString("PREF_SCHEDULE_DAY", "");

			if (selectedDay == null || selectedDay.equals(""))
				return;

			// split drops the trailing empty string, so "Monday,Friday," gives two names, which
			// map to 2 and 6. Each name must be a dayMap key, because a failed lookup returns null
			// and unboxing it throws.
			String[] days_array = selectedDay.split(",");
			int[] keyset = new int[days_array.length];

			int i;
			initialiseDaymap();
			for (i = 0; i < days_array.length; i++) {
				String find = days_array[i].trim();
				keyset[i] = dayMap.get(find);
			}

			// one weekly alarm per selected day, keyed by the day of week
			for (i = 0; i < keyset.length; i++) {
				// Moves cal to that weekday within its current week, keeping the hour and minute.
				cal.set(Calendar.DAY_OF_WEEK, keyset[i]);
				Intent intent1 = new Intent(ctx,
						ScheduleBroadcastReciever.class);
				// The data URI and the request code both carry the day number, so each weekday
				// gets its own PendingIntent instead of replacing the previous one.
				intent1.setData(Uri.parse("myalarms://" + keyset[i]));
				PendingIntent pintent = PendingIntent
						.getBroadcast(ctx, keyset[i], intent1, 0);
				// INTERVAL_DAY * 7 = 604,800,000 ms, one week.
				alarm.setRepeating(AlarmManager.RTC_WAKEUP,
						cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pintent);
				intentArray.add(pintent);
			}
		}
	}

	// Returns a three-letter abbreviation of the next scheduled day, or " " when no days are
	// stored. For example, with Monday (2) and Thursday (5) on Wednesday (4), the loop first falls
	// back to 2, then 4<5 picks 5, giving "Thu".
	public String getDayToDisplay() {
		 
		int final_key = 0;
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		String selectedDay = pref.getString("PREF_SCHEDULE_DAY", "");
		initialiseDaymap();

		if (selectedDay != null && !selectedDay.equals("")) {
			String[] days_array = selectedDay.split(",");

			int[] keyset = new int[days_array.length];

			int i;

			for (i = 0; i < days_array.length; i++) {
				String find = days_array[i].trim();
				keyset[i] = dayMap.get(find);
			}

			cal = Calendar.getInstance();

			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			DateFormat.getDateTimeInstance().format(new Date());
			pref.getString("PREF_SCHEDULE_TIME", "");

			 Date d = new Date();
		     Date current = new Date();
			   current.setHours(d.getHours());
			   current.setMinutes(d.getMinutes());
			   current.setDate(0);
			   current.setMonth(0);
			   current.setSeconds(0);
			   current.setYear(0);
            
			 long date =	getDate();
			 
		     Date saved =new Date(date);
			 
			// Today counts only while the current time is before the saved time; otherwise the
			// next key in sorted order is used, wrapping to the first. For example, on Thursday
			// after the time with keys 2 and 5, i is the last index, so the result is 2, "Mon".
			// With a single key, today is kept.
			if (keyset != null) {

				Arrays.sort(keyset);
				for (i = 0; i < keyset.length; i++) {

					if (dayOfWeek == keyset[i]) {
						
						long now_time = current.getTime();
						long time = saved.getTime();
						// Both values are compared in whole seconds.
						if(now_time / 1000 >= time / 1000){
							
							if(keyset.length> 1 )
							{
								   if((i+1) == keyset.length){
									   final_key = keyset[0];
									   break;
								   }
									   
								 else
								 { 
									final_key = keyset[i+1];
									break;
						     	   
								 }
							}
						  else
						    { 
							  final_key = keyset[i];break;
							 }
						
						}
						final_key = keyset[i];
						break;

					}

					// A later weekday in the list wins; if none is later, final_key stays at
					// keyset[0], wrapping into next week.
					if (dayOfWeek < keyset[i]) {
						final_key = keyset[i];
						break;
					}

					else {
						final_key = keyset[0];
					}
				}

			}
		}

		return getKey(final_key);
	}

	// Reverse lookup by value: 5 finds "Thursday" and returns "Thu". Any value not in the map,
	// including 0, returns a single space.
	private String getKey(Integer value) {

		int to_check;
		String retunt_i = " ";

		for (String s : dayMap.keySet()) {
			to_check = dayMap.get(s);
			if (to_check == value) {
				retunt_i = s.substring(0, 3);
				break;
			}
		}

		return retunt_i;
	}

	// Goes ahead only when today's English day name is in the stored list and the current "hh:mm
	// a" time is at or after the stored time by less than ten minutes. For example, with "09:00
	// AM", a check at 09:07 proceeds and one at 09:12 does not.
	public void startAutoBackup(Context con) {

		String selectedDay = getDaySelected();
		String[] days_array = null;

		if (selectedDay != null)
			days_array = selectedDay.split(",");

		String time = getTimeFrequency();

		Date d = new Date();
		boolean contains = false;
		Locale englishLocal = new Locale("en");
		// Both the stored time and now are parsed with the same English "hh:mm a" pattern, so the
		// date parts match and only the time of day differs.
		SimpleDateFormat sdf0 = new SimpleDateFormat("hh:mm a", englishLocal);
		String currentTime = sdf0.format(d);
		Log.e("Time Picker", "selected currentTime is  :" + currentTime);
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", englishLocal);
		String dayOfTheWeek = sdf1.format(d);
		String dayOfTheWeekWithCalendar = sdf1.format(Calendar.getInstance().getTime());
		Log.e("Time Picker", "selected dayOfTheWeek is  :" + dayOfTheWeek);

		try {
			Long scheduleTimeInMilli = sdf0.parse(time).getTime();
			Long currentDateInMilli = sdf0.parse(currentTime).getTime();
			if (days_array != null) {
				for (int i = 0; i < days_array.length; i++) {
					String tempday = days_array[i].trim();
					if (tempday.equalsIgnoreCase(dayOfTheWeek)) {
						if (currentDateInMilli >= scheduleTimeInMilli) {
							if (currentDateInMilli - scheduleTimeInMilli < 10 * 60 * 1000) {
								contains = true;
								break;
							}

						}
					} else if (tempday
							.equalsIgnoreCase(dayOfTheWeekWithCalendar)) {
						if (currentDateInMilli >= scheduleTimeInMilli) {
							if (currentDateInMilli - scheduleTimeInMilli < 10 * 60 * 1000) {
								contains = true;
								break;
							}

						}
					}
				}
			}

		} catch (ParseException e) {

		}

		if (contains) {
			SharedPreferences pref = con.getSharedPreferences(Utility.getPreferenceNameWithUsername(con),
					Context.MODE_PRIVATE);
			// All nine category keys are read. The set only ever gets true added, so its size is 1
			// when any category is selected and 0 otherwise.
			int size[] = { 0, 5, 1, 2, 3, 7, 8, 4, 6 };
			Set<Boolean> prefSet = new HashSet<Boolean>();
			for (int i = 0; i < size.length; i++) {
				boolean value = pref.getBoolean("" + size[i], false);
				if (value) {
					prefSet.add(value);
				}
			}
			try {
				if (!Utility.isOnline(con)) {

					// Offline: a background thread refreshes the current time into i while there
					// is no network, and stops once the time passes ten minutes after the
					// scheduled time. If a connection appears first, it backs up and returns
					// without a notification.
					new Thread(new Runnable() {

						@Override
						public void run() {

							// waits for a connection until ten minutes past the scheduled time
							long backuptime = getStringTimeinLong(getTimeFrequency());
							// getStringTimeinLong returns milliseconds since midnight, so 09:00 AM
							// is 32,400,000, and adding 600,000 gives a 09:10 deadline.
							long extend_backtime = backuptime + 10 * 60 * 1000;
							long i = backuptime;
							while (i <= extend_backtime) {
								if (!Utility.haveNetworkConnection(context)) {
									Locale englishLocale = new Locale("en");
									SimpleDateFormat sdf = new SimpleDateFormat(
											"hh:mm a", englishLocale);
									String currentTime = sdf.format(new Date());
									i = getStringTimeinLong(currentTime);
								}

								else if (Utility.haveNetworkConnection(context)) {
									if (prefSet.size() > 0) {
										CallBackup(context, items);
										Utility.sendbroadcastForUpdate(context,
												"Schedule");
									}
									return;
								}
							}

							sendNotification(
									context.getResources().getString(
											R.string.idrive_software_schedule_backup_on),
									context.getResources()
											.getString(
													R.string.scheduled_backup_not_started_network_not_available));

						}
					}).start();

				} else if (prefSet.size() > 0) {

					// On a mobile network, the backup starts only when the stored UploadMethod
					// contains "data"; otherwise the user gets the network notification.
					SharedPreferences uploadsettings = con
							.getSharedPreferences(Utility.getPreferenceNameWithUsername(con),
									Context.MODE_PRIVATE);

					String plan = uploadsettings.getString("UploadMethod", "");
					if (Utility.isMobileNetwork(con)
							&& !plan.contains("data")) {

						sendNotification(
								context.getResources()
										.getString(
												R.string.idrive_software_schedule_backup_on),
								context.getResources()
										.getString(
												R.string.scheduled_backup_not_started_network_not_available));
						return;
					} else {
						CallBackup(con, items);
						Utility.sendbroadcastForUpdate(con, "Schedule");
					}

				}
			} catch (Exception e) {

			}
		}

	}

	// Uses the context field. The fixed id means each new notification replaces the previous one
	// instead of stacking, and tapping it opens DashboardActivity.
	protected void sendNotification(String contentText, String tickerText) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		NotificationCompat.Builder mNotification = new NotificationCompat.Builder(
				context);

		mNotification.setSmallIcon(R.drawable.ic_notification_small);
		mNotification
				.setContentTitle(context.getResources().getString(R.string.app_name));
		mNotification.setContentText(contentText);
		mNotification.setTicker(tickerText);
		mNotification.setWhen(when);
		mNotification.setOnlyAlertOnce(true);
		mNotification.setOngoing(false);

		Intent resultIntent = new Intent(context, DashboardActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(51231231, mNotification.build());

	}

	// Turns an "hh:mm AM/PM" string into milliseconds since midnight. For example, "02:30 PM"
	// gives (2+12)*3,600,000 + 30*60,000 = 52,200,000; "12:15 AM" gives 12%12=0, so 900,000;
	// "12:00 PM" gives 43,200,000. Input without a colon, a space and a marker does not fit this
	// parsing.
	private long getStringTimeinLong(String backtime) {
		String delims = "[:]";
		String delims1 = "[ ]";
		long ms;
		String[] sepa = null;
		String[] separated = backtime.split(delims);

		int x = 0;
		int y = 0;

		if (separated[0].toString() != null) {
			x = Integer.parseInt(separated[0].toString());
		}

		if (!separated[1].equals(""))
			sepa = separated[1].split(delims1);

		if (!sepa[0].equals("")) {
			y = Integer.parseInt(sepa[0].toString());
		}

		if (sepa[1].equals("PM") && !sepa[1].equals("")) {
			ms = ((x % 12 + 12) * 60) * 60 * 1000 + y * 60 * 1000;
		} else {
			ms = (x % 12) * 60 * 60 * 1000 + y * 60 * 1000;
		}
		return ms;
	}

	// Saves the display label that startAutoBackup parses and keeps the static copy in step.
	public void setTimeFrequency(String value) {

		if (editor == null)
			editor = pref.edit();

		editor.putString("PREF_SCHEDULE_TIME", value);
		timeSelected = value;
		editor.commit();
	}

	// Re-reads preferences each call and returns "" when no time was saved.
	public String getTimeFrequency() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		return pref.getString("PREF_SCHEDULE_TIME", "");

	}

	// Returns the comma-separated day list, or "" when none was saved.
	public String getDaySelected() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		return pref.getString("PREF_SCHEDULE_DAY", "");

	}

	// Persists the list straight away; the voice commands use this after every spoken day.
	public void setDaySelected(String daySelected) {

		if (editor == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		editor.putString("PREF_SCHEDULE_DAY", daySelected.toString());
		selectedDays = daySelected;
		editor.commit();

	}

	// The 24-hour value stored here is what setAlarmManager uses for HOUR_OF_DAY.
	public void setHour_of_day(int hour_of_day) {

		if (editor == null) {
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		editor.putInt("PREF_SCHEDULE_HOUR", hour_of_day);
		editor.commit();

		ScheduleBackup.hour_of_day = hour_of_day;
	}
	
	
	// Stores the picked time as epoch milliseconds for getDayToDisplay to compare with.
	public void setDate(Date d) {

		if (editor == null) {
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		
		editor.putLong("Shedule_Date", d.getTime());
		editor.commit();
	}
	
	// Returns 0 when no time has ever been picked.
	public long getDate() {

		if (editor == null) {
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		
		return pref.getLong("Shedule_Date", 0);
		
	}
	
	// Unlike the neighbouring setters, this one relies on pref already being set whenever editor
	// is still null.
	public void setMinute_of_hour(int minute_of_hour) {

		if (editor == null)
			editor = pref.edit();

		editor.putInt("PREF_SCHEDULE_MINUTE", minute_of_hour);
		editor.commit();

		ScheduleBackup.minute_of_hour = minute_of_hour;
	}

	// Maps the enabled category keys to names and starts or extends a backup run. A
	// "schedulestatus" value of "started" in the separate preferences file stops any further run,
	// and that value is written before any work is done.
	@SuppressLint("NewApi")
	public void CallBackup(Context context, SchedulebackAdaptor.Checkeditems items2) {

		if (oArrayList == null)
			oArrayList = new ArrayList<String>(10);

		oArrayList.add(0, "Contacts");
		oArrayList.add(1, "Calendar");
		oArrayList.add(2, "Sms");
		oArrayList.add(3, "CallLogs");
		oArrayList.add(4, "Photos");
		oArrayList.add(5, "Videos");
		oArrayList.add(6, "Music");
		oArrayList.add(7, "Apps");
		oArrayList.add(8, "OtherFiles");

		HashMap<String, String> backupItems = new HashMap<String, String>();

		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		boolean contacts = pref.getBoolean("0", false);
		if (contacts)
			backupItems.put("0", "Contacts");

		boolean calendars = pref.getBoolean("1", false);
		if (calendars)
			backupItems.put("1", "Calendar");

		boolean sms = pref.getBoolean("2", false);
		if (sms)
			backupItems.put("2", "Sms");

		boolean calllogs = pref.getBoolean("3", false);
		if (calllogs)
			backupItems.put("3", "CallLogs");

		boolean photos = pref.getBoolean("4", false);
		if (photos)
			backupItems.put("4", "Photos");

		boolean videos = pref.getBoolean("5", false);
		if (videos)
			backupItems.put("5", "Videos");

		boolean music = pref.getBoolean("6", false);
		if (music)
			backupItems.put("6", "Music");

		boolean Apps = pref.getBoolean("7", false);
		if (Apps) {
			backupItems.put("7", "Apps");
		}

		boolean otherfiles = pref.getBoolean("8", false);
		if (otherfiles)
			backupItems.put("8", "OtherFiles");

		// Run state lives in a separate preferences file from the per-user schedule flags.
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		String currentBackupType = settings.getString("currentbackup", "");

		String schedulestatus = settings.getString("schedulestatus", "");

		if (!schedulestatus.equalsIgnoreCase("started")) {
			edit.putString("schedulestatus", "started");
			edit.commit();

			Set<String> set = new HashSet<String>();
			Set<String> prefSet = new HashSet<String>();

			// set holds the selected category keys, for example {"2","5"} for Sms and Videos.
			set.addAll(backupItems.keySet());

			UtilityBackupAll.setScheduleBackupSet((HashSet<String>) set);

			// Delete photos at database

			if (set.contains("4")) {

				// The first argument to DeletefromUploadDB follows its own numbering: photos "0",
				// videos "1", apps "2", other files "3", music "4". It does not match the category
				// keys.
				UtilityBackupAll.DeletefromUploadDB(context, "0", "3");
			}

			// Delete videos at database

			if (set.contains("5")) {

				UtilityBackupAll.DeletefromUploadDB(context, "1", "3");
			}

			// Delete Apps at database

			if (set.contains("7")) {

				UtilityBackupAll.DeletefromUploadDB(context, "2", "3");
			}

			// Delete Music at database

			if (set.contains("6")) {

				UtilityBackupAll.DeletefromUploadDB(context, "4", "3");
			}

			// Delete Other File at database

			if (set.contains("8")) {
				UtilityBackupAll.DeletefromUploadDB(context, "3", "3");
			}

			// String sets in SharedPreferences exist only from API 11, so older devices keep the
			// running set in memory through UtilityBackupAll.
			if (Build.VERSION.SDK_INT >= 11) {
				prefSet = settings.getStringSet("backupAllSet",
						new HashSet<String>());

				// With nothing already queued, the selection is stored, every selected category is
				// marked queued, and only the first selected one in index order is started. With
				// {"2","5"}, Sms starts first.
				if (prefSet.size() == 0) {
					SharedPreferences.Editor edit1 = settings.edit();
					edit1.putStringSet("backupAllSet", set);
					edit1.commit();
					for (int k = 0; k < oArrayList.size(); k++) {
						if (set.contains("" + k))
							UtilityBackupAll
									.settext_Type(
											oArrayList.get(k),
											context.getResources().getString(R.string.queued));
					}
					for (int i = 0; i < oArrayList.size(); i++) {

						if (backupItems.containsKey(i + "")) {
							backupItems.clear();

							UtilityBackupAll.Backupnext(context,
									oArrayList.get(i));

							break;
						}

					}

				} else {

					// A run is already in progress. A category in both sets gets its new data
					// added when it is the one uploading now; otherwise its status text is reset
					// and its upload rows removed.
					if (prefSet.contains("4")
							&& backupItems.containsKey("4")) {
						if (currentBackupType
								.equalsIgnoreCase(context.getResources().getString(R.string.photos))) {
							UtilityBackupAll.addDataForUpload(context, "photo");
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.photos),
											context.getResources().getString(
													2131165910));
							Utility.sendbroadcastForUpdate(context);
							UtilityBackupAll.clearPhotosidList();

							// Delete photos at database

							UtilityBackupAll.DeletefromUploadDB(context, "0",
									"3");

						}
					}

					if (prefSet.contains("5")
							&& backupItems.containsKey("5")) {

						if (currentBackupType
								.equalsIgnoreCase(context.getResources().getString(R.string.videos))) {
							UtilityBackupAll.addDataForUpload(context, "video");
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.videos),
											context.getResources().getString(
													2131165911));
							Utility.sendbroadcastForUpdate(context);

							UtilityBackupAll.clearVideosidList();

							// Delete videos at database

							UtilityBackupAll.DeletefromUploadDB(context, "1",
									"3");
						}

					}

					if (prefSet.contains("7")
							&& backupItems.containsKey("7")) {
						if (currentBackupType.equalsIgnoreCase(context.getResources().getString(R.string.apps))) {
							if (Utility.isAccountCreatedNewely(context))
								UtilityBackupAll.backupAPPs2(context,
										Utility.getdeviceModel_deviceId(context),
										true);
							else
								UtilityBackupAll.backupAPPs(context,
										Utility.getdeviceModel_deviceId(context),
										true);
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(R.string.apps),
											context.getResources().getString(
													2131165912));
							Utility.sendbroadcastForUpdate(context);

							// Delete Apps at database

							UtilityBackupAll.DeletefromUploadDB(context, "2",
									"3");
						}

					}

					if (prefSet.contains("6")
							&& backupItems.containsKey("6")) {
						if (currentBackupType.equalsIgnoreCase(context.getResources().getString(R.string.music))) {
							if (Utility.isAccountCreatedNewely(context))
								UtilityBackupAll.backupMusic2(context,
										Utility.getdeviceModel_deviceId(context),
										true);
							else
								UtilityBackupAll.backupMusic(context,
										Utility.getdeviceModel_deviceId(context),
										true);
						} else {

							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.music),
											context.getResources().getString(
													2131165914));

							Utility.sendbroadcastForUpdate(context);

							// Delete music at database

							UtilityBackupAll.DeletefromUploadDB(context, "4",
									"3");

						}
					}

					if (prefSet.contains("8")
							&& backupItems.containsKey("8")) {
						if (currentBackupType.equalsIgnoreCase(context
								.getResources().getString(R.string.otherfiles))) {
							UtilityBackupAll.BackupAllDocuments(context, true);
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.otherfiles),
											context.getResources().getString(
													2131165913));
							Utility.sendbroadcastForUpdate(context);
							// Delete Other Files from Database

							UtilityBackupAll.DeletefromUploadDB(context, "3",
									"3");
						}

					}

					// Merges the newly selected keys into the running set, which is then saved so
					// later categories are picked up.
					for (int i = 0; i < oArrayList.size(); i++) {

						if (backupItems.containsKey(i + "")) {
							if (!prefSet.contains(i + ""))
								prefSet.add(i + "");
						}

					}

					for (int k = 0; k < oArrayList.size(); k++) {
						if (set.contains("" + k))
							UtilityBackupAll
									.settext_Type(
											oArrayList.get(k),
											context.getResources().getString(R.string.queued));
					}

					backupItems.clear();
					SharedPreferences.Editor edit_t = settings.edit();
					edit_t.putStringSet("backupAllSet", prefSet);
					edit_t.commit();
				}
			} else {

				// Same handling as above, but the running set is read from and written back to
				// UtilityBackupAll's memory.
				prefSet = UtilityBackupAll.getBackupSet();

				if (prefSet.size() == 0) {
					UtilityBackupAll.setBackupSet((HashSet<String>) set);

					for (int k = 0; k < oArrayList.size(); k++) {
						if (set.contains("" + k))
							UtilityBackupAll.settext_Type(
									oArrayList.get(k),
									context.getResources().getString(R.string.queued));
					}

					for (int i = 0; i < oArrayList.size(); i++) {

						if (backupItems.containsKey(i + "")) {
							backupItems.clear();

							UtilityBackupAll.Backupnext(context,
									oArrayList.get(i));
							UtilityBackupAll
									.settext_Type(oArrayList.get(i), context.getResources().getString(R.string.queued));

							break;
						}

					}

				} else {

					// In this branch, photos and videos are handled when they are only in the
					// running set; apps and music also need to be in the current selection.
					if (prefSet.contains("4")) {

						if (currentBackupType
								.equalsIgnoreCase(getResources().getString(R.string.photos))) {
							UtilityBackupAll.addDataForUpload(context, "photo");
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.photos),
											context.getResources().getString(
													2131165910));
							Utility.sendbroadcastForUpdate(context);

							UtilityBackupAll.clearPhotosidList();

							// Delete photos at database

							UtilityBackupAll.DeletefromUploadDB(context, "0",
									"3");

						}
					}

					if (prefSet.contains("5")) {

						if (currentBackupType
								.equalsIgnoreCase(context.getResources().getString(R.string.videos))) {
							UtilityBackupAll.addDataForUpload(context, "video");
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.videos),
											context.getResources().getString(
													2131165911));
							Utility.sendbroadcastForUpdate(context);
							UtilityBackupAll.clearVideosidList();

							// Delete videos at database

							UtilityBackupAll.DeletefromUploadDB(context, "1",
									"3");
						}

					}

					if (prefSet.contains("7")
							&& backupItems.containsKey("7")) {
						if (currentBackupType.equalsIgnoreCase(context
								.getResources().getString(R.string.apps))) {

							if (Utility.isAccountCreatedNewely(context))
								UtilityBackupAll.backupAPPs2(context,
										Utility.getdeviceModel_deviceId(context),
										true);
							else
								UtilityBackupAll.backupAPPs(context,
										Utility.getdeviceModel_deviceId(context),
										true);
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.apps),
											context.getResources().getString(
													2131165912));
							Utility.sendbroadcastForUpdate(context);
							// Delete Apps at database

							UtilityBackupAll.DeletefromUploadDB(context, "2",
									"3");
						}

					}

					if (prefSet.contains("6")
							&& backupItems.containsKey("6")) {
						if (currentBackupType.equalsIgnoreCase(context
								.getResources().getString(R.string.music))) {
							if (Utility.isAccountCreatedNewely(context))
								UtilityBackupAll.backupMusic2(context,
										Utility.getdeviceModel_deviceId(context),
										true);
							else
								UtilityBackupAll.backupMusic(context,
										Utility.getdeviceModel_deviceId(context),
										true);
						} else {
							UtilityBackupAll
									.settext_Type(
											context.getResources().getString(
													R.string.music),
											context.getResources().getString(
													2131165914));
							Utility.sendbroadcastForUpdate(context);
							// Delete music at database

							UtilityBackupAll.DeletefromUploadDB(context, "4",
									"3");

						}
					}

					// Only keys that were not already queued are added and marked queued here.
					for (int i = 0; i < oArrayList.size(); i++) {

						if (backupItems.containsKey(i + "")) {
							if (!prefSet.contains(i + "")) {
								prefSet.add(i + "");

								UtilityBackupAll
										.settext_Type(oArrayList.get(i), context.getResources().getString(R.string.queued));

							}

						}

					}

					backupItems.clear();
					UtilityBackupAll.setBackupSet((HashSet<String>) prefSet);
				}

			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	// Any previous recognizer is destroyed first, so only one listens at a time. Partial results
	// are requested, and getActivity must be non-null for the toast.
	public void startVoiceRecognitionCycle(){
		
		stopVoiceRecognition();
		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(ScheduleBackup.this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"en-US");
		intent.putExtra("calling_package", "free_form");
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		speech.startListening(intent);
		
		
		Toast.makeText(getActivity().getApplicationContext(), "Listening Voice for schedule backup",
				Toast.LENGTH_SHORT).show();
		
	}

	public void stopVoiceRecognition(){
		if (speech != null) {
			speech.destroy();
			speech = null;
		}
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
	public void onError(int error) {
		// No restart when the recognizer is busy
		boolean restart=true;
		switch(error){
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			restart=false;
			break;
		default:
			break;
		}
		
		if (restart && getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		
	}

	// If no result arrives within 3,000 ms, SilenceTimer reports a speech timeout to onError from
	// the Timer's own thread.
	@Override
	public void onReadyForSpeech(Bundle params) {
				if (speechTimeout != null)
					speechTimeout.cancel();
				speechTimeout = new Timer();
				speechTimeout.schedule(new SilenceTimer(), 3000);
		
	}

	// Listening restarts before the command is handled, so recognition keeps cycling. Only the top
	// match is used; for example "tue" ticks Tuesday.
	@Override
	public void onResults(Bundle results) {
		
		startVoiceRecognitionCycle();
		
		ArrayList<String> matches = results
		                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		String userInput = matches.get(0);
		
		if(userInput.equalsIgnoreCase("Daily"))
		 {
			 frequency = "daily";
			 daily.setChecked(true);
			if(editor ==null)
				editor = pref.edit();
			editor.putBoolean("daily", true);
			editor.putBoolean("id_schedule", false);
			selectedDays_new.delete(0, selectedDays_new.length());
			
			selectedDays_new.append("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,");
			checkalldays();
			setDaySelected(selectedDays_new.toString());
			editor.commit();
			 
		 }
		 
		else if(userInput.equalsIgnoreCase("Monday") || userInput.equalsIgnoreCase("Mon"))
		{
		    frequency ="none";
			// Removing first keeps a repeated command from doubling the entry. For example, with
			// "Monday," and a count of 1, saying Monday removes it (count 0), then adds it back
			// (count 1, "Monday,").
			remove(selectedDays_new, "Monday,");
			noOfDaysSelected++;
			check_mon.setChecked(true);
			if(editor==null)
			 editor = pref.edit();
			editor.putBoolean("id_schedule", false);
			editor.putBoolean("monday", true);
			selectedDays_new.append("Monday,");
			// Unlike a tap, a spoken day is written to PREF_SCHEDULE_DAY at once, which is why the
			// voice Save can schedule the alarms before setDays runs.
			setDaySelected(selectedDays_new.toString());	
			editor.commit();
		}
		
		else if(userInput.equalsIgnoreCase("Tuesday") ||  userInput.equalsIgnoreCase("Tue"))
		{	 frequency ="none";
		     remove(selectedDays_new, "Tuesday,");
		     noOfDaysSelected++;
		     check_tue.setChecked(true);
			 if(editor==null)
				 editor = pref.edit();
			 editor.putBoolean("tuesday", true);
			 editor.putBoolean("id_schedule", false);
			 
			 selectedDays_new.append("Tuesday,");
			 setDaySelected(selectedDays_new.toString());
			 editor.commit();
		}
		
		else if(userInput.equalsIgnoreCase("Wednesday") || userInput.equalsIgnoreCase("Wed"))
		{
			 frequency ="none";
			    remove(selectedDays_new, "Wednesday,");
			    noOfDaysSelected++;
				check_wed.setChecked(true);
				if(editor==null)
				  editor = pref.edit();
			    editor.putBoolean("wednesday", true);
			    editor.putBoolean("id_schedule", false);
			    
			    selectedDays_new.append("Wednesday,");
		        setDaySelected(selectedDays_new.toString());
			    editor.commit();
		}
		
		else if(userInput.equalsIgnoreCase("Thursday")  ||  userInput.equalsIgnoreCase("Thu"))
		{   frequency = "none";
			remove(selectedDays_new, "Thursday,");
			noOfDaysSelected++;
			check_thu.setChecked(true);
			if(editor==null)
			editor = pref.edit();
			editor.putBoolean("thursday", true);
			editor.putBoolean("id_schedule", false);
			
			selectedDays_new.append("Thursday,");
			setDaySelected(selectedDays_new.toString());
			editor.commit();
		
		}
		
		
		else if(userInput.equalsIgnoreCase("Friday") || userInput.equalsIgnoreCase("Fri"))
		{   frequency ="none";
			remove(selectedDays_new, "Friday,");
			noOfDaysSelected++;
			check_fri.setChecked(true);
			if(editor==null)
			 editor = pref.edit();
			editor.putBoolean("friday", true);
			editor.putBoolean("id_schedule", false);
			
			selectedDays_new.append("Friday,");
			setDaySelected(selectedDays_new.toString());
			editor.commit();
		
		}
		
		else if(userInput.equalsIgnoreCase("Saturday") || userInput.equalsIgnoreCase("Sat"))
		{   frequency = "none";
			remove(selectedDays_new, "Saturday,");
			noOfDaysSelected++;
			check_sat.setChecked(true);
			if(editor==null)
			editor = pref.edit();
			editor.putBoolean("saturday", true);
			editor.putBoolean("id_schedule", false);
			
			selectedDays_new.append("Saturday,");
			setDaySelected(selectedDays_new.toString());
			editor.commit();
		
		}else if(userInput.equalsIgnoreCase("Sunday") || userInput.equalsIgnoreCase("Sun"))
		{
			frequency = "none";
			remove(selectedDays_new, "Sunday,");
			noOfDaysSelected++;
			check_sun.setChecked(true);
			if(editor==null)
			editor = pref.edit();
			editor.putBoolean("sunday", true);
			editor.putBoolean("id_schedule", false);
			
			selectedDays_new.append("Sunday,");
			setDaySelected(selectedDays_new.toString());
			editor.commit();
		
		}
			
		else if(userInput.equalsIgnoreCase("Set time") ||userInput.equalsIgnoreCase("Settime") || userInput.equalsIgnoreCase("Time"))
		{   editor.putBoolean("id_schedule", false);
			frequency = "none";
			editor.commit();
			showTimePickerDialog();
		}
		
		else if(userInput.equalsIgnoreCase("Save"))
		{
			if (frequency.equals("daily") || frequency.equals("none")) {
				if (selectedDays_new == null || selectedDays_new.length() == 0){
					Toast.makeText(splContext,
							"Please select days to schedule backup",
							Toast.LENGTH_SHORT).show();
				}else{
					
					// The voice Save checks the working list and then the label, and passes only
					// when both a day and a time have been given.
					if (timeFrequency_temp == null || set_time.getText().equals("Set Time")){
				      Toast.makeText(splContext,
							"Please set time to schedule backup",
							Toast.LENGTH_SHORT).show();
				  
				 }else{
						save_clicked = true;
						setAlarmManager(context);
						setScheduleInPreference();
						setDays(selectedDays_new.toString());
						if(timeFrequency_temp!="")
						  setTimeFrequency(timeFrequency_temp);
						sendbroadcastForSaveClicked(context);
						dismiss();
				 }
			   
				}
	
		   }else{
			
				// In no-schedule mode, saying Save just announces the save and closes, without
				// writing a schedule.
				sendbroadcastForSaveClicked(context);
				dismiss();
		  }
			
		}
		
		else if(userInput.equalsIgnoreCase("Cancel"))
		{ 
			// Same clean-up as the Cancel button, and it also resets the stored "Save Clicked"
			// marker.
			if (save_clicked != true)
				clearFields();

			if (frequency.equals("daily") || frequency.equals("none")) {

				if (selectedDays == null || selectedDays.equals(""))
					editor.putString("PREF_SCHEDULE_TIME", null);

				if (timeSelected == null || set_time.getText().equals("Set Time")) {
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
				}
				editor.putBoolean("Save Clicked", false);
				
				editor.commit();

			}
			
			dismiss();
		}
		
		else{
			
			Toast.makeText(context, R.string.not_recognized_command, Toast.LENGTH_SHORT).show();
		  
	  }
		
		// Naming all seven days one by one switches to daily and persists it, just as ticking the
		// boxes does.
		if(noOfDaysSelected == 7)
		 {
		    daily.setChecked(true);
		    editor.putBoolean("daily", true);
		    editor.putBoolean("id_schedule", false);
		    frequency = "daily";
		    editor.commit();
		    
		    }
		
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}
	
	// Reports a speech timeout through onError, which is not one of the errors that stop a
	// restart.
	public class SilenceTimer extends TimerTask
	{
		@Override
		public void run()
		{
			onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		}
	}
		
	
	@Override
	public void onPause() {
		super.onPause();
		// Recognition is stopped on pause unless isFromVoiceCommands is set.
		if(!isFromVoiceCommands)
			stopVoiceRecognition();
	}
}
