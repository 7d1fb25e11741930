/*
 * Shows one calendar event passed in through the fragment arguments and lets the user restore just
 * that event. onCreateView reads the serialized event and the restore settings from the arguments,
 * formats the start and end times, and builds one row for each non-empty reminder value. The
 * restore button calls launchRestoreTask, which shows a dialog and runs a
 * RestoreCalendarEventsTask on the thread pool. The task reports back through
 * onRestoreCalendarTaskCompleted, and onCancel cancels it. All dialogs share the "dialog" tag, so
 * removeDialog dismisses whichever one is registered under it.
 */
package com.dordero.android.idriveonline.phone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class CalendarDetailsFragment view the Details of Calendar
 */
public class CalendarDetailsFragment extends Fragment implements View.OnClickListener,
        RestoreCalendarEventsTask.RestoreCalendarTaskInterface, DialogInterface.OnCancelListener {

    /**
     * Replaced in onCreateView by the "calendar" argument; the initial empty instance stays only
     * if reading the arguments fails before that assignment.
     */
    CalendarInfo calendarInfo = new CalendarInfo();
    private TextView calendar_title, calendar_date, calendar_enddate, notes_text, location_text;
    private LinearLayout alarm_linear;

    private Button restoreButton;

    ImageView imgView;

    /**
     * Kept from onCreateView so addAlertView can inflate reminder rows with the same inflater.
     */
    LayoutInflater inflater;

    RestoreContactsTask restoreContactsTask;

    /**
     * Held so that cancelRestoreCalendarEventsTask can reach the running restore; it is null until
     * launchRestoreTask has run once.
     */
    private RestoreCalendarEventsTask restoreCalendarEventsTask;

    /**
     * These restore settings are copied from the arguments in onCreateView and passed unchanged to
     * RestoreCalendarEventsTask.
     */
    private Boolean isMyPhone = null;
    private String strversion = "";
    private String path = "";
    private String deviceIdbyServ = "";
    private boolean isfromShare = false;
    /**
     * Method getInstance create a instance for CalendarDetailsFragment
     */
    public static CalendarDetailsFragment getInstance(Bundle args) {
        // The arguments must carry the keys onCreateView reads: "calendar", "isMyPhone",
        // "strversion", "path", "device_id" and "isfromShare".
        CalendarDetailsFragment f = new CalendarDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * Called when the fragment's view is destroyed; releases the image.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imgView != null)
            imgView.setImageBitmap(null);
    }

    /**
     * Method isDualPane identify whether the device is a tablet or mobile
     */
    boolean isDualPane() {

        // Throws ClassCastException if the host activity is not a ContactActivity.
        return ((ContactActivity) getActivity()).isDualPane();
    }

    /**
     * Method onCreateView create the UI elements of View
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View detailsView = inflater.inflate(R.layout.calendar_detailview,
                null);
        this.inflater = inflater;
        calendar_title = ((TextView) detailsView.findViewById(R.id.calendar_event_title));
        calendar_date = ((TextView) detailsView.findViewById(R.id.calendar_date));
        calendar_enddate = ((TextView) detailsView.findViewById(R.id.calendar_enddate));
        notes_text = ((TextView) detailsView.findViewById(R.id.note_text));
        location_text = ((TextView) detailsView.findViewById(R.id.location_text));
        alarm_linear = ((LinearLayout) detailsView.findViewById(R.id.alarmtext_linear));
        restoreButton = (Button) detailsView.findViewById(R.id.restore_button_calendar);
        restoreButton.setOnClickListener(this);
        // assigning values to the UI
        Bundle extras = getArguments();
        // If getArguments() returned null, the NullPointerException is caught here and
        // calendarInfo stays the empty default instance. Any later failure leaves the earlier
        // fields already set.
        try {

            calendarInfo = (CalendarInfo) extras.getSerializable("calendar");
            isMyPhone = extras.getBoolean("isMyPhone");
            strversion = extras.getString("strversion");
            path = extras.getString("path");
            deviceIdbyServ = extras.getString("device_id", "");
            isfromShare = extras.getBoolean("isfromShare");
            calendar_title.setText(calendarInfo.gettitle());

        } catch (Exception e) {

            e.printStackTrace();
        }
        String startDate = null;
        String endDate = null;
        Locale localeEnglish = new Locale("en");
        // The English locale keeps weekday and month names and the AM/PM marker in English
        // whatever the device locale is, with a 12-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm aa",
                localeEnglish);
        // Without an event time zone, the formatter keeps the device default zone.
        if (calendarInfo != null && calendarInfo.geteventTimezone() != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(calendarInfo.geteventTimezone()));
        }

        // If either time is null, formatting throws, the exception is logged, and that date string
        // stays null.
        try {
            startDate = dateFormat.format(calendarInfo.getStartTime());
            endDate = dateFormat.format(calendarInfo.getEndTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null allDay throws here and is caught below, so the timed formatting above is
            // kept.
            if (calendarInfo.getAllDay().equalsIgnoreCase("1")) {
                // all-day events: reinterpret the local wall-clock time as GMT
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a zzz");
                // toLocaleString renders the stored instant in the device zone, and parsing that
                // text with " GMT" appended reads the same wall-clock time as GMT. For example, on
                // a UTC+2 device an instant at 22:00 UTC shows as 00:00 the next day and becomes
                // 00:00 GMT. If the text does not match the pattern, the ParseException is ignored
                // and the original value is kept.
                Date date = new Date(calendarInfo.getStartTime());
                Long milli = calendarInfo.getStartTime();
                try {
                    Date date2 = sdf.parse(date.toLocaleString() + " GMT");
                    milli = date2.getTime();
                } catch (ParseException e) {
                }
                Date date1 = new Date(calendarInfo.getEndTime());
                Long milli2 = calendarInfo.getEndTime();
                try {
                    Date date2 = sdf.parse(date1.toLocaleString() + " GMT");
                    milli2 = date2.getTime();
                } catch (ParseException e) {
                }
                // Both adjusted values go through the same dateFormat, including any event time
                // zone set above.
                startDate = dateFormat.format(milli);
                endDate = dateFormat.format(milli2);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        calendar_date.setText(getResources().getString(R.string.start_date) + startDate);
        calendar_enddate.setText(getResources().getString(R.string.end_date) + endDate);
        location_text.setText(calendarInfo.getEventLocation());
        notes_text.setText(calendarInfo.getDescription());
        ArrayList<String> remainder = calendarInfo.getReminderMin();

        if (remainder != null && remainder.size() >0) {
            // Starting at 0 places the reminder rows, in list order, before any children the
            // layout already gave alarm_linear.
            int position = 0;
            for (int i = 0; i < remainder.size(); i++) {
                    // A null entry or a non-numeric value throws here. That reminder is skipped
                    // silently and position does not advance.
                    try {
                        String value = remainder.get(i);
                        if (!value.equalsIgnoreCase("")) {
                            // Each row is inserted at the next row position in alarm_linear, not appended.
                            alarm_linear.addView(addAlertView(remainder
                            .get(i)), position++);
                    }
                   } catch (Exception e) {
                }

            }
        }
        return detailsView;
    }

    /**
     * Method addAlertView add the remainder views to Layout
     */
    View addAlertView(String remainder_value) {
        View rowView = inflater.inflate(R.layout.detailview_remainder_text, null);

        TextView value = (TextView) rowView.findViewById(R.id.textView1);
        // Only the whole part after dividing by 60 is kept. For example, "90" gives 1.5, shown as
        // 1, and "30" gives 0. A non-numeric value throws NumberFormatException to the caller's
        // catch.
        double valueStr = Double.valueOf(remainder_value) / 60;
        long longValue = (long) valueStr;
        value.setText(longValue + getResources().getString(R.string.minutes));
        return rowView;
    }

    /**
     * Handles onClick Action
     */
    public void onClick(View v) {
        // Only the restore button is handled, and it always restores without overwrite.
        switch (v.getId()) {
            case R.id.restore_button_calendar:
                launchRestoreTask(false);
                break;
        }

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Method showOptionDialog shows the dialog for selected action
     */
    void showOptionDialog(int id) {
        // showOptionDialog and showOptionsDialogFromListing have the same body. They detach any
        // existing "dialog" fragment in the same transaction and use the three-argument show that
        // also receives this fragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.detach(prev);
        }

        CalendarDialogFragment newFragment = new CalendarDialogFragment(id, null);
        newFragment.show(ft, "dialog", this);
    }

    /**
     * Method removeDialog removes the Dialog
     */
    public void removeDialog() {
        // Any exception is ignored, including a fragment under the tag that is not a
        // DialogFragment.
        try {
            DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (df != null) {
                df.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Method showDialog shows the dialog by using the Id
     */
    void showDialog(int id) {
        // Unlike the option dialogs, this passes the fragment to the CalendarDialogFragment
        // constructor and uses the two-argument show.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.detach(prev);
        }
        // Create and show the dialog.
        CalendarDialogFragment newFragment = new CalendarDialogFragment(id, this);
        newFragment.show(ft, "dialog");
    }

    /**
     * Method showOptionsDialogFromListing show the dialog for option selected
     */
    void showOptionsDialogFromListing(int id) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.detach(prev);
        }

        CalendarDialogFragment newFragment = new CalendarDialogFragment(id, null);
        newFragment.show(ft, "dialog", this);
    }

    /**
     * Method launchRestoreTask launch the RestoreCalendarEventsTask
     */
    void launchRestoreTask(boolean overwrite) {
        // Any open dialog is dismissed first, then dialog 6 takes the same "dialog" tag.
        removeDialog();
        // progress dialog shown while events are restored
        showDialog(6);
        // The task receives the event as a one-item batch. The table key "1", the row id "1" and
        // the id 1L all refer to the same single event.
        Hashtable<String, CalendarInfo> calendarInfoforRestore = new Hashtable<String, CalendarInfo>();
        ArrayList<String> Eventrow_id = new ArrayList<String>();
        calendarInfoforRestore.put(String.valueOf(1), calendarInfo);
        Eventrow_id.add(String.valueOf(1));
        ArrayList<Long> id_list = new ArrayList<Long>();
        id_list.add(Long.valueOf(1));


        // The two branches differ only in the boolean after Eventrow_id, which equals isfromShare.
        if (isfromShare) {
            restoreCalendarEventsTask = new RestoreCalendarEventsTask(this, getActivity(), overwrite, id_list, calendarInfoforRestore, strversion, isMyPhone, path, Eventrow_id, true, deviceIdbyServ);
        } else {
            restoreCalendarEventsTask = new RestoreCalendarEventsTask(this, getActivity(), overwrite, id_list, calendarInfoforRestore, strversion, isMyPhone, path, Eventrow_id, false, deviceIdbyServ);
        }
        restoreCalendarEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onRestoreCalendarTaskCompleted() {
        // Dismisses the dialog shown by launchRestoreTask, then shows the success toast using the
        // application context.
        removeDialog();
        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_RESTORE_CALENDAR_EVENTS));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelRestoreCalendarEventsTask();

    }

    /**
     * Method cancelRestoreCalendarEventsTask cancel the Calendar restore task
     */
    void cancelRestoreCalendarEventsTask() {
        // cancel(true) also asks that the running work be interrupted. Nothing happens if no
        // restore has been launched.
        if (restoreCalendarEventsTask != null) {
            restoreCalendarEventsTask.cancel(true);
        }
    }

}
