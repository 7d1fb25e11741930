/*
 * Dialog for choosing the days and time of a scheduled backup. On the first view creation it loads
 * the saved days and time from the user's shared preferences; after that, edits live only in
 * fields that survive rotation because the instance is retained. Day checkboxes and the Daily box
 * keep the day-number set and the boxes consistent. Save checks that at least one day and a time
 * are set, then passes them to the host activity, which must implement DateTimeSelectedInterface;
 * the dialog itself writes nothing to preferences.
 */
package com.dordero.android.idriveonline.fragments;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("ValidFragment")
public class ScheduleBackupTimeSettingsFragment extends IDriveDialogFragment implements View.OnClickListener {

	private Button set_time;
	private CheckBox daily, check_sun, check_mon, check_tue, check_wed, check_thu, check_fri, check_sat;
	private int hour_of_day, minute_of_hour;
	/**
	 * Null until the first onCreateView; an empty string means no time chosen, otherwise a display
	 * string such as "07:30 PM".
	 */
	private String timeSelected;
	private Context context;
	/**
	 * Day numbers as strings, "1" for Sunday through "7" for Saturday, the same numbers as
	 * Calendar's day-of-week constants.
	 */
	private Set<String> selectedDays = new HashSet<String>();

	private DateTimeSelectedInterface dateTimeSelectedInterface = null;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context=activity;
		// The host activity must implement the interface, otherwise this cast throws
		// ClassCastException.
		dateTimeSelectedInterface = (DateTimeSelectedInterface) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public ScheduleBackupTimeSettingsFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance keeps the fields across rotation, which lets onCreateView tell a
		// fresh dialog from a recreated one.
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the view teardown of a retained dialog from sending a
		// dismiss, so the dialog stays after rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "ResourceAsColor", "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.schedulebackup, container, false);
		if(getDialog()!=null) {
			getDialog().setTitle(R.string.backup_scheduler);
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}
		set_time = (Button) rootView.findViewById(R.id.id_setTime);	
		daily = ((CheckBox) rootView.findViewById(R.id.checkBox_Daily));
		check_mon = ((CheckBox) rootView.findViewById(R.id.checkBox_mon));
		check_tue = ((CheckBox) rootView.findViewById(R.id.checkBox_tue));
		check_wed = ((CheckBox) rootView.findViewById(R.id.checkBox_wed));
		check_thu = ((CheckBox) rootView.findViewById(R.id.checkBox_thu));
		check_fri = ((CheckBox) rootView.findViewById(R.id.checkBox_fri));
		check_sat = ((CheckBox) rootView.findViewById(R.id.checkBox_sat));
		check_sun = ((CheckBox) rootView.findViewById(R.id.checkBox_sun));

		check_mon.setOnClickListener(this);
		check_tue.setOnClickListener(this);
		check_wed.setOnClickListener(this);
		check_thu.setOnClickListener(this);
		check_fri.setOnClickListener(this);
		check_sat.setOnClickListener(this);
		check_sun.setOnClickListener(this);

		daily.setOnClickListener(this);

		// Restore preferences
		boolean firstLoad = timeSelected == null;
		// firstLoad is true only while timeSelected is still null, so saved values are read once
		// and a recreated view keeps the unsaved edits.
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);

		Set<String> daysSelected = prefs.getStringSet("scheduled_days", new HashSet<String>());

		// A copy is edited, since the set returned by getStringSet must not be modified.
		if(firstLoad)
			selectedDays = new HashSet<String>(daysSelected);
		changeCheckedStatus();
		// Looks up the same button already found above.
		set_time = (Button) rootView.findViewById(R.id.id_setTime);
		set_time.setOnClickListener(this);

		if(firstLoad)
			timeSelected = prefs.getString("PREF_SCHEDULE_TIME", "");

		// Empty means no time was saved or picked, so the button shows its default label.
		if(timeSelected.equals("")){
			set_time.setText(R.string.set_time);
		}else{
			if(firstLoad){
				// Hour and minute are stored apart from the display string and are what the host
				// receives.
				hour_of_day = prefs.getInt("PREF_SCHEDULE_HOUR", 0);
				minute_of_hour = prefs.getInt("PREF_SCHEDULE_MINUTE", 0);
			}
			set_time.setText(timeSelected);
		}

		Button save = (Button) rootView.findViewById(R.id.id_save);
		save.setOnClickListener(this);

		Button cancel = (Button) rootView.findViewById(R.id.id_cancel);
		cancel.setOnClickListener(this);
		return rootView;
	}

	private void changeCheckedStatus(){

		// Seven entries mean every day, which ticks Daily and all boxes; any other count clears
		// Daily and sets each day box from its own number.
		if(selectedDays.size() == 7)
		{
			daily.setChecked(true);
			check_sun.setChecked(true);
			check_mon.setChecked(true);
			check_tue.setChecked(true);
			check_wed.setChecked(true);
			check_thu.setChecked(true);
			check_fri.setChecked(true);
			check_sat.setChecked(true);
		}
		else
		{
			daily.setChecked(false);

			if(selectedDays.contains(String.valueOf(1)))
				check_sun.setChecked(true);
			else
				check_sun.setChecked(false);

			if(selectedDays.contains(String.valueOf(2)))
				check_mon.setChecked(true);
			else
				check_mon.setChecked(false);

			if(selectedDays.contains(String.valueOf(3)))
				check_tue.setChecked(true);
			else
				check_tue.setChecked(false);

			if(selectedDays.contains(String.valueOf(4)))
				check_wed.setChecked(true);
			else
				check_wed.setChecked(false);

			if(selectedDays.contains(String.valueOf(5)))
				check_thu.setChecked(true);
			else
				check_thu.setChecked(false);

			if(selectedDays.contains(String.valueOf(6)))
				check_fri.setChecked(true);
			else
				check_fri.setChecked(false);

			if(selectedDays.contains(String.valueOf(7)))
				check_sat.setChecked(true);
			else
				check_sat.setChecked(false);
		}
	}

	private void showTimePickerDialog() {    	
		Calendar c = Calendar.getInstance();
		// The picker opens at the current time, not the saved one, and false asks for the 12-hour
		// view.
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);			
		// Create a new instance of TimePickerDialog and show it
		TimePickerDialog timePicker = new TimePickerDialog(context, TimePickerListener, hour, minute, false);				
		timePicker.show();
	}

	private TimePickerDialog.OnTimeSetListener TimePickerListener = new TimePickerDialog.OnTimeSetListener() {		

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {			
			// The 24-hour values are kept for the callback; the text below is only for display.
			hour_of_day = hourOfDay;
			minute_of_hour = minute;

			String str_minute;
			String str_hour;
			Calendar datetime = Calendar.getInstance();

			datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			datetime.set(Calendar.MINUTE, minute);

			// Calendar.HOUR is 0 to 11, so 00:05 gives 0, padded to "00", replaced by "12", giving
			// "12:05 AM"; 13:07 gives "01:07 PM".
			int hour = datetime.get(Calendar.HOUR);
			if(hour<10){
				str_hour = "0"+hour;
			}else{
				str_hour = hour+"";
			}
			if(str_hour.equals("00")){
				str_hour = "12";
			}
			int min = datetime.get(Calendar.MINUTE);
			if(min<10){
				str_minute = "0"+min;
			}else{
				str_minute = min+"";
			}
			
			String am_pm = datetime.get(Calendar.AM_PM)==Calendar.AM?"AM":"PM";

			timeSelected = str_hour + ":" +str_minute+" "+am_pm;

			set_time.setText(timeSelected);
			
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Each day box adds or removes its number and then redraws all boxes, so unticking one day
		// out of seven drops the count to six and clears Daily.
		switch(v.getId()){
		case R.id.id_setTime:
			showTimePickerDialog();
			break;
		case R.id.id_cancel: 
			dismiss();
			break;
		case R.id.checkBox_mon:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(2));
			else
				selectedDays.remove(String.valueOf(2));
			changeCheckedStatus();
			break;
		case R.id.checkBox_tue:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(3));
			else
				selectedDays.remove(String.valueOf(3));
			changeCheckedStatus();
			break;
		case R.id.checkBox_wed:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(4));
			else
				selectedDays.remove(String.valueOf(4));
			changeCheckedStatus();
			break;
		case R.id.checkBox_thu:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(5));
			else
				selectedDays.remove(String.valueOf(5));
			changeCheckedStatus();
			break;
		case R.id.checkBox_fri:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(6));
			else
				selectedDays.remove(String.valueOf(6));
			changeCheckedStatus();
			break;
		case R.id.checkBox_sat:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(7));
			else
				selectedDays.remove(String.valueOf(7));
			changeCheckedStatus();
			break;
		case R.id.checkBox_sun:
			if(((CheckBox) v).isChecked())
				selectedDays.add(String.valueOf(1));
			else
				selectedDays.remove(String.valueOf(1));
			changeCheckedStatus();
			break;
		// Daily ticked fills in all seven days; unticked clears every day, not just the ones Daily
		// added.
		case R.id.checkBox_Daily: {
			if(((CheckBox) v).isChecked()) {
				
				selectedDays.add(String.valueOf(1));
				selectedDays.add(String.valueOf(2));
				selectedDays.add(String.valueOf(3));
				selectedDays.add(String.valueOf(4));
				selectedDays.add(String.valueOf(5));
				selectedDays.add(String.valueOf(6));
				selectedDays.add(String.valueOf(7));
				
			} else {
				
				selectedDays.clear();
			}
			changeCheckedStatus();
		} break;
		case R.id.id_save: 
			// Checks both missing first, then days, then time, so only one message shows.
			if(timeSelected.equals("") && selectedDays.size() == 0){
				Toast.makeText(context, R.string.SELECT_DAY_TIME,Toast.LENGTH_SHORT).show();
			}
			else if(selectedDays.size() == 0)
				Toast.makeText(context, R.string.SELECT_DAY,Toast.LENGTH_SHORT).show();
			else if(timeSelected.equals(""))
				Toast.makeText(context, R.string.SELECT_TIME,Toast.LENGTH_SHORT).show();
			else {
				// Only notifies the host; the dialog neither saves nor dismisses itself here.
				dateTimeSelectedInterface.onDateTimeSelected(selectedDays, hour_of_day, minute_of_hour, timeSelected);
			}			
			break;
		}
	}

	/**
	 * Implemented by the host activity; time_position receives the display string.
	 */
	public interface DateTimeSelectedInterface {
		void onDateTimeSelected(Set<String> selectedDays, int hour_of_day,
				int minute_of_hour, String time_position) ;
	}

}
