/*
 * Lets the user pick weekdays and a time of day for backups, then hands the choice to the host
 * through ScheduleListener. onAttach stores the host as context and listener, and onCreateView
 * loads the saved days, time text, hour and minute from shared preferences and syncs the
 * checkboxes. Checkbox clicks change selectedDays and then updateCheckBoxes redraws every box from
 * that set. The time picker callback fills hour, minute and timeText. Save checks that both days
 * and a time are present before calling the listener; this class only reads the preferences and
 * never writes them.
 */
package app.filebrowser;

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

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.util.AppUtils;

@SuppressLint({"NewApi", "ValidFragment"})
public class BackupScheduleDialog extends BaseDialogFragment implements View.OnClickListener {
	// Host context set in onAttach and used for the time picker, the Toasts and the preferences
	// name.
	private Context context;
	private Button timeButton;
	private CheckBox sunCheck;
	private CheckBox monCheck;
	private CheckBox tueCheck;
	private CheckBox wedCheck;
	private CheckBox thuCheck;
	private CheckBox friCheck;
	private CheckBox satCheck;
	private CheckBox dailyCheck;
	// Day numbers as strings, from "1" for the Sunday box to "7" for the Saturday box;
	// onCreateView replaces this set with a copy of the saved one.
	private Set<String> selectedDays = new HashSet<>();
	// Hour in 24-hour form, as the time picker reports it, plus the minute; these are the values
	// passed to the listener.
	private int hour, minute;
	// Display text such as "09:30 PM"; an empty string means no time has been chosen yet, and Save
	// checks for that.
	private String timeText;
	private ScheduleListener listener = null;

	public BackupScheduleDialog() { }

	// Redraws every checkbox from selectedDays, so the set is the only source of truth. A size of
	// 7 counts as Daily. For example, unchecking Monday after Daily leaves six days, so Daily
	// clears and the other six boxes stay checked.
	private void updateCheckBoxes() {
		if(selectedDays.size()==7) {
			dailyCheck.setChecked(true);
			sunCheck.setChecked(true);
			monCheck.setChecked(true);
			tueCheck.setChecked(true);
			wedCheck.setChecked(true);
			thuCheck.setChecked(true);
			friCheck.setChecked(true);
			satCheck.setChecked(true);
		} else {
			dailyCheck.setChecked(false);
			if(selectedDays.contains(String.valueOf(1))) {
				sunCheck.setChecked(true);
			} else {
				sunCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(2))) {
				monCheck.setChecked(true);
			} else {
				monCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(3))) {
				tueCheck.setChecked(true);
			} else {
				tueCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(4))) {
				wedCheck.setChecked(true);
			} else {
				wedCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(5))) {
				thuCheck.setChecked(true);
			} else {
				thuCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(6))) {
				friCheck.setChecked(true);
			} else {
				friCheck.setChecked(false);
			}

			if(selectedDays.contains(String.valueOf(7))) {
				satCheck.setChecked(true);
			} else {
				satCheck.setChecked(false);
			}
		}
	}

	// callback method to get the time from TimePickerDialog
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Example: 0:05 gives HOUR 0, padded to "00", shown as "12:05 AM"; 13:30 gives "01:30 PM";
		// 12:00 gives HOUR 0 and PM, so "12:00 PM".
		public void onTimeSet(TimePicker view, int hour, int minutes) {
			BackupScheduleDialog.this.hour = hour;
			BackupScheduleDialog.this.minute = minutes;
			// The Calendar only converts the picked time to 12-hour form and AM/PM; its date
			// fields are not used.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);

			String hourToDisplay = (calendar.get(Calendar.HOUR))+"";

			if(hourToDisplay.length()==1) {
				hourToDisplay = "0"+hourToDisplay;
			}

			// Calendar.HOUR is 0 for both midnight and noon, so on a 12-hour clock that hour is
			// shown as 12.
			if(hourToDisplay.equals("00")) {
				hourToDisplay = "12";
			}

			String minutesToDisplay = calendar.get(Calendar.MINUTE)+"";

			if(minutesToDisplay.length()==1) {
				minutesToDisplay = "0"+minutesToDisplay;
			}

			String AM_PM = "";

			if(calendar.get(Calendar.AM_PM)==Calendar.AM) {
				AM_PM = "AM";
			} else {
				AM_PM = "PM";
			}

			timeText = hourToDisplay+":"+minutesToDisplay+" "+AM_PM;
			timeButton.setText(timeText);
		}
	};

	// The picker opens at the current time, not at the saved hour; the final false asks for a
	// 12-hour picker.
	private void showTimePicker() {
		Calendar calendar = Calendar.getInstance();
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);

		TimePickerDialog dialog = new TimePickerDialog(
				context,
				timeSetListener, h, m , false);
		dialog.show();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must implement ScheduleListener, or this cast throws ClassCastException when
		// the dialog attaches.
		this.listener = (ScheduleListener)context;
	}

	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case R.id.id_cancel:
				dismiss();
				break;
			case R.id.id_save:
				// Both missing gives one combined message; otherwise the first missing part is
				// reported. A valid save calls the listener but does not dismiss the dialog.
				if(timeText.equals("")&&selectedDays.size()==0) {
					Toast.makeText(context, R.string.SELECT_DAY_TIME, Toast.LENGTH_SHORT).show();
				} else if(selectedDays.size()==0) {
					Toast.makeText(context, R.string.SELECT_DAY, Toast.LENGTH_SHORT).show();
				} else if(timeText.equals("")) {
					Toast.makeText(context, R.string.SELECT_TIME, Toast.LENGTH_SHORT).show();
				} else {
					listener.onScheduleSave(selectedDays, hour, minute, timeText);
				}

				break;
			// Checking Daily adds all seven days; the HashSet ignores days already present.
			// Unchecking Daily clears every day.
			case R.id.checkBox_Daily :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(1));
					selectedDays.add(String.valueOf(2));
					selectedDays.add(String.valueOf(3));
					selectedDays.add(String.valueOf(4));
					selectedDays.add(String.valueOf(5));
					selectedDays.add(String.valueOf(6));
					selectedDays.add(String.valueOf(7));
					updateCheckBoxes();
				} else {
					selectedDays.clear();
					updateCheckBoxes();
				}
				break;
			// The day cases all add or remove their number and then redraw, so Daily checks itself
			// when the seventh day is added and unchecks when any day is removed.
			case R.id.checkBox_mon:
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(2));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(2));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_tue :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(3));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(3));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_wed :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(4));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(4));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_thu :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(5));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(5));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_fri :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(6));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(6));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_sat :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(7));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(7));
					updateCheckBoxes();
				}
				break;
			case R.id.checkBox_sun :
				if(((CheckBox)v).isChecked()){
					selectedDays.add(String.valueOf(1));
					updateCheckBoxes();
				} else {
					selectedDays.remove(String.valueOf(1));
					updateCheckBoxes();
				}
				break;
			case R.id.id_setTime :
				showTimePicker();
				break;
			default :
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across configuration changes; onDestroyView relies on
		// this flag.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedulebackup, container, false);

		// getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
		// title and cancel settings are skipped then.
		if(getDialog() !=null) {
			getDialog().setTitle(R.string.backup_scheduler);
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}

		timeButton = (Button)view.findViewById(R.id.id_setTime);
		dailyCheck = (CheckBox)view.findViewById(R.id.checkBox_Daily);
		monCheck = (CheckBox)view.findViewById(R.id.checkBox_mon);
		tueCheck = (CheckBox)view.findViewById(R.id.checkBox_tue);
		wedCheck = (CheckBox)view.findViewById(R.id.checkBox_wed);
		thuCheck = (CheckBox)view.findViewById(R.id.checkBox_thu);
		friCheck = (CheckBox)view.findViewById(R.id.checkBox_fri);
		satCheck = (CheckBox)view.findViewById(R.id.checkBox_sat);
		sunCheck = (CheckBox)view.findViewById(R.id.checkBox_sun);
		monCheck.setOnClickListener(this);
		tueCheck.setOnClickListener(this);
		wedCheck.setOnClickListener(this);
		thuCheck.setOnClickListener(this);
		friCheck.setOnClickListener(this);
		satCheck.setOnClickListener(this);
		sunCheck.setOnClickListener(this);
		dailyCheck.setOnClickListener(this);
		String sharedPreference = AppUtils.getPreferencesName(context);
		Context mContext = requireActivity().getApplicationContext();
		SharedPreferences backupSPref = mContext.getSharedPreferences(sharedPreference,
				Context.MODE_PRIVATE);
		Set<String> set = backupSPref.getStringSet("scheduled_days", new HashSet<String>());
		// Android forbids changing the set returned by getStringSet, so the clicks work on a copy.
		selectedDays = new HashSet<String>(set);
		updateCheckBoxes();

		timeButton = (Button)view.findViewById(R.id.id_setTime);
		timeButton.setOnClickListener(this);
		timeText = backupSPref.getString("PREF_SCHEDULE_TIME", "");

		// Without saved time text, hour and minute are not read and keep their current values.
		if (timeText.equals("") ) {
			timeButton.setText(R.string.set_time);
		} else {
			hour = backupSPref.getInt("PREF_SCHEDULE_HOUR", 0);
			minute = backupSPref.getInt("PREF_SCHEDULE_MINUTE", 0);
			timeButton.setText(timeText);
		}

		Button saveButton = (Button)view.findViewById(R.id.id_save);
		saveButton.setOnClickListener(this);
		Button cancelButton = (Button)view.findViewById(R.id.id_cancel);
		cancelButton.setOnClickListener(this);

		return view;
	}

	// Hour is 0–23 and time is the 12-hour display text built in onTimeSet.
	public interface ScheduleListener {
		void onScheduleSave(Set<String> selectedDays, int hour, int minute, String time);
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message so the retained dialog is not dismissed with the view
		if(getDialog() !=null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
