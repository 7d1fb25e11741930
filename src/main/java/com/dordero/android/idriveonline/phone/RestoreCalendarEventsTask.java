/*
 * Restores backed-up calendar events into the device's calendar provider on a background task,
 * then reports completion through the callback interface. The caller supplies the chosen event ids
 * and a table of parsed events keyed by id as text. restoreCalendar resolves those ids,
 * restoreCalenderEvents can first wipe every existing event, and restoreEvent inserts each event
 * with its recurrence rule and reminders. At run time the provider authority is probed, trying the
 * legacy calendar authority before com.android.calendar. Cancellation is checked between events
 * and between deletions, so a cancelled task leaves a partial restore.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class RestoreCalendarEventsTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Event ids chosen for restore; each one is looked up in calendarEvents by its decimal text.
     */
    ArrayList<Long> selectedList;
    RestoreCalendarTaskInterface restoreInterface;
    Activity myCon;
    Hashtable<String, CalendarInfo> calendarEvents = null;
    /**
     * When true, every row the events table returns is deleted before any event is inserted.
     */
    boolean isDelete = false;
    /**
     * Loaded lazily from the IDrivePrefFile preferences the first time restoreEvent runs.
     */
    private SharedPreferences settings;
    private String strRestoreStatus;
    private String acctType;
    /**
     * Drive path of the backup; on non-dedupe servers it decides whether the backup came from this
     * device.
     */
    String strSelectedDrivePath;
    Boolean isMyPhone;
    ArrayList<String> getevents_info_parsed;
    boolean accountInfoAdded = true;
    String strversion;
    /**
     * Device id of the backup, compared on dedupe servers with the server-assigned id stored in
     * preferences.
     */
    private String deviceId;

    /**
     * Only stores its arguments; no provider work happens until the task runs.
     */
    RestoreCalendarEventsTask( RestoreCalendarTaskInterface restoreInterface, Activity con, boolean buttonStatus,
                               ArrayList<Long> selectedList, Hashtable<String, CalendarInfo> calendarEvents,
                               String istrversion, Boolean ismyPhone2, String selectedDrativePath,
                               ArrayList<String> getevents_info_parsed_value, boolean acctinfo_add, String mdeviceId )
    {
        this.restoreInterface = restoreInterface;
        myCon = con;
        this.isDelete = buttonStatus;
        this.selectedList = selectedList;
        this.calendarEvents = calendarEvents;
        strversion = istrversion;
        isMyPhone = ismyPhone2;
        strSelectedDrivePath = selectedDrativePath;
        getevents_info_parsed = getevents_info_parsed_value;
        this.deviceId = mdeviceId;
    }

    @Override
    protected Void doInBackground( Void... params )
    {
        restoreCalendar();
        return null;
    }

    @Override
    protected void onPostExecute( Void result )
    {
        super.onPostExecute( result );
        // A callback must be set before the task finishes, because it is called here without a
        // null check.
        restoreInterface.onRestoreCalendarTaskCompleted();
    }

    /**
     * Replaces the completion callback, so the result goes to whichever callback was set last
     * before onPostExecute runs.
     */
    void setActivity( RestoreCalendarTaskInterface con )
    {
        restoreInterface = con;
    }

    private void restoreCalendar()
    {
        try
        {
            ArrayList<CalendarInfo> calendarList = new ArrayList<CalendarInfo>();
            // A key missing from calendarEvents adds null to the list. The exception this later
            // causes in restoreEvent ends the whole restore through the catch below.
            for( int i = 0; i < selectedList.size(); i++ )
            {
                long key = selectedList.get( i );
                CalendarInfo evnt = calendarEvents.get( String.valueOf( key ) );
                calendarList.add( evnt );
            }
            restoreCalenderEvents( calendarList );
        }
        catch( Exception e )
        {
            Log.e( "execption", e + "" );
        }

    }

    private void restoreCalenderEvents( ArrayList<CalendarInfo> eventList ) throws ParseException
    {
        // Deletion runs before any insert, so events restored in this run are never removed by it.
        if( isDelete )
        {
            removeAllEvents();
        }
        for( int i = 0; i < eventList.size(); i++ )
        {
            // Checked before each event, so cancelling stops between inserts but not partway
            // through one.
            if( isCancelled() )
                break;
            CalendarInfo events_info_parsed = eventList.get( i );
            restoreEvent( events_info_parsed );
        }
    }

    private void restoreEvent( CalendarInfo events_info_parsed ) throws ParseException
    {

        // Map the internal keys to the column names for Event inserts.

        Uri cal_uri = null;
        ContentValues values = new ContentValues();

        int api = Build.VERSION.SDK_INT;

        String testAccount = events_info_parsed.getAccountName();
        boolean isPhoneCalendar = testAccount.equalsIgnoreCase( "Phone Calendar" );
        // Any exception in this block, including close on a null cursor, is swallowed, and the
        // event is then inserted as if it came from another device.
        try
        {
            if( null == settings )
            {
                // Mode 0 is Context.MODE_PRIVATE.
                settings = myCon.getSharedPreferences( "IDrivePrefFile", 0 );
            }
            String isDedupeServer = Utility.isDedubServer( myCon );
            boolean isCurrentDevice = false;
            // On dedupe servers the backup counts as this device's when the server-assigned device
            // id matches. Otherwise the drive path must contain this device's model and id text.
            if( isDedupeServer.equalsIgnoreCase( "yes" ) )
            {
                String deviceId_byServer = settings.getString( "device_id_byserver", "" );
                if( deviceId_byServer.equalsIgnoreCase( deviceId ) )
                {
                    isCurrentDevice = true;
                }
            }
            else if( strSelectedDrivePath.contains( Utility.getdeviceModel_deviceId( myCon ) ) )
            {
                isCurrentDevice = true;
            }
            if( isCurrentDevice )
            {
                // Skip events that still exist on this device
                Cursor cur = getCalendarManagedCursor( new String[] { "_id" }, "_id" + " = "
                                                                               + DatabaseUtils.sqlEscapeString( String.valueOf( events_info_parsed.getEventID() ) )
                                                                               + " AND deleted=0", "events" );
                // sqlEscapeString quotes the id, so the selection compares _id with a string
                // literal such as '42'.
                if( cur != null && cur.getCount() > 0 )
                {
                    cur.close();
                    return;
                }
                cur.close();
            }

        }
        catch( Exception e )
        {

        }
        // The event always goes into the primary calendar if there is one, otherwise into the last
        // calendar listed, never into the calendar it came from.
        values.put( CalendarContract.Events.CALENDAR_ID, getCalendarId( myCon ) );
        values.put( CalendarContract.Events.TITLE, events_info_parsed.gettitle() );
        values.put( CalendarContract.Events.DESCRIPTION, events_info_parsed.getDescription() );
        values.put( CalendarContract.Events.EVENT_LOCATION, events_info_parsed.getEventLocation() );

        try
        {
            // A stored time zone is used as it is unless it is null or contains the text null;
            // only in that case does the all-day conversion below apply.
            if( null != events_info_parsed.geteventTimezone()
                && !events_info_parsed.geteventTimezone().contains( "null" ) )
            {
                values.put( CalendarContract.Events.EVENT_TIMEZONE, events_info_parsed.geteventTimezone() );
                if( null == events_info_parsed.getStartTime() )
                {
                    // A missing start is set to one day from now, since 86400000 ms is 24 hours.
                    values.put( CalendarContract.Events.DTSTART, System.currentTimeMillis() + 86400000 );
                }
                else
                {
                    values.put( CalendarContract.Events.DTSTART, events_info_parsed.getStartTime() );
                }
                values.put( CalendarContract.Events.DTEND, events_info_parsed.getEndTime() );
            }
            else
            {
                values.put( CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID() );
                // For all-day events, the local wall-clock text of the start and end is re-parsed
                // as GMT, which keeps the same date and clock time at UTC. Example: midnight on 5
                // March in UTC+5:30 is stored as 4 March 18:30 UTC and becomes 5 March 00:00 UTC.
                // If the wall-clock text does not parse, the error is printed and
                // the value stays null.
                if( events_info_parsed.getAllDay().equalsIgnoreCase( "1" ) )
                {
                    @SuppressLint( "SimpleDateFormat" )
                    SimpleDateFormat formatter = new SimpleDateFormat( "dd-MMM-yyyy hh:mm:ss a zzz", Locale.US );
                    SimpleDateFormat localFormatter = new SimpleDateFormat( "dd-MMM-yyyy hh:mm:ss a", Locale.US );
                    Date start_time = new Date( events_info_parsed.getStartTime() );
                    Log.e( "start", start_time.toLocaleString() );
                    Long startDT_Millies = null;
                    try
                    {
                        startDT_Millies = formatter.parse( localFormatter.format( start_time ) + " GMT" ).getTime();
                    }
                    catch( java.text.ParseException e )
                    {
                        e.printStackTrace();
                    }
                    values.put( CalendarContract.Events.DTSTART, startDT_Millies );
                    Date end_time = new Date( events_info_parsed.getEndTime() );
                    Log.e( "end", end_time.toLocaleString() );
                    Long endDT_Millies = null;
                    try
                    {
                        endDT_Millies = formatter.parse( localFormatter.format( end_time ) + " GMT" ).getTime();
                    }
                    catch( java.text.ParseException e )
                    {
                        e.printStackTrace();
                    }

                    // One second is added to the converted end, so an end of 6 March 00:00 UTC is
                    // stored as 6 March 00:00:01 UTC.
                    values.put( CalendarContract.Events.DTEND, endDT_Millies + 1000 );
                }
                else
                {
                    if( null == events_info_parsed.getStartTime() )
                    {
                        values.put( CalendarContract.Events.DTSTART, System.currentTimeMillis() + 86400000 );
                    }
                    else
                    {
                        values.put( CalendarContract.Events.DTSTART, events_info_parsed.getStartTime() );
                    }
                    values.put( CalendarContract.Events.DTEND, events_info_parsed.getEndTime() );
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // ALL_DAY is written as the stored text, such as 1 or 0.
        values.put( CalendarContract.Events.ALL_DAY, events_info_parsed.getAllDay() );

        // A stored RRULE is used first; otherwise a rule is built from the frequency code and its
        // optional parts. Example: frequency 1 with interval 2 and byDay MO gives
        // FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;.
        if( events_info_parsed.getRrule() != null )
        {
            values.put( CalendarContract.Events.RRULE, events_info_parsed.getRrule() );
        }
        else if( events_info_parsed.getFreq() != null )
        {
            int recurrenceID = events_info_parsed.getFreq();

            String recurrenceFreq = "";
            // A code outside 0 to 3 leaves the frequency text empty, so the rule starts with
            // FREQ=;.
            switch( recurrenceID )
            {
                case 0:
                    recurrenceFreq = "DAILY";
                    break;
                case 1:
                    recurrenceFreq = "WEEKLY";
                    break;
                case 2:
                    recurrenceFreq = "MONTHLY";
                    break;
                case 3:
                    recurrenceFreq = "YEARLY";
                    break;
            }
            recurrenceFreq += ";";
            if( events_info_parsed.getInterval() != null )
                recurrenceFreq += "INTERVAL=" + events_info_parsed.getInterval() + ";";
            if( events_info_parsed.getByDay() != null )
                recurrenceFreq += "BYDAY=" + events_info_parsed.getByDay() + ";";
            if( events_info_parsed.getByDate() != null )
                recurrenceFreq += "BYMONTHDAY=" + events_info_parsed.getByDate() + ";";
            recurrenceFreq = "FREQ=" + recurrenceFreq;
            values.put( CalendarContract.Events.RRULE, recurrenceFreq );
        }
        // HAS_ALARM is set to 1 for every event, whether or not reminders follow.
        values.put( CalendarContract.Events.HAS_ALARM, 1 );

        // The authority base is probed again here and for each reminder, so each insert costs an
        // extra provider query.
        cal_uri = Uri.parse( getCalendarUriBase() + "events" );
        // The returned URI ends in the new event's row id, and the reminder rows below use it as
        // EVENT_ID.
        Uri event_uri = myCon.getContentResolver().insert( cal_uri, values );

        // Inserting remainder minutes and its method type;
        if( events_info_parsed.getReminderMin() != null && events_info_parsed.getReminderMin().size() > 0 )
        {
            ArrayList<String> reminderMinutes = events_info_parsed.getReminderMin();
            events_info_parsed.getReminderMethod();
            for( int i = 0; i < reminderMinutes.size(); i++ )
            {
                ContentValues reminders = new ContentValues();
                reminders.put( CalendarContract.Reminders.EVENT_ID, Long.parseLong( event_uri.getLastPathSegment() ) );
                // Method 0 is Reminders.METHOD_DEFAULT and is used for every reminder; the stored
                // reminder methods are not applied.
                reminders.put( CalendarContract.Reminders.METHOD, 0 );
                // Each stored value is divided by 60 using integer division, so 900 becomes 15
                // minutes and 90 becomes 1.
                reminders.put( CalendarContract.Reminders.MINUTES, Integer.valueOf( reminderMinutes.get( i ) ) / 60 );
                cal_uri = Uri.parse( getCalendarUriBase() + "reminders" );
                myCon.getContentResolver().insert( cal_uri, reminders );
            }
        }

    }

    /**
     * Returns the id of the first calendar whose IS_PRIMARY reads 1. If none does, it returns the
     * id of the last row read, and 1 when the query returns no rows. The long id is narrowed to
     * int.
     */
    private int getCalendarId( Context ct )
    {

        ContentResolver contentResolver = ct.getContentResolver();

        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        String[] projection = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
                                             CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                             CalendarContract.Calendars.OWNER_ACCOUNT,
                                             CalendarContract.Calendars.IS_PRIMARY };

        ActivityCompat.checkSelfPermission( myCon, Manifest.permission.READ_CALENDAR );

        Cursor calendarCursor = contentResolver.query( uri, projection, null, null, null );

        // Use the cursor to step through the returned records
        if( calendarCursor.moveToFirst() )
        {
            String calName;
            long calID;
            int nameCol = calendarCursor.getColumnIndex( projection[2] );
            int idCol = calendarCursor.getColumnIndex( projection[0] );
            int primaryCol = calendarCursor.getColumnIndex( projection[4] );

            do
            {
                calName = calendarCursor.getString( nameCol );
                calID = calendarCursor.getLong( idCol );
                String primary = calendarCursor.getString( primaryCol );
                if( primary != null && primary.equals( "1" ) )
                {
                    calendarCursor.close();
                    return (int) calID;
                }
                Log.e( "Calendar Id : ", calID + " : " + calName + " : " + primary );
            }
            while( calendarCursor.moveToNext() );
            calendarCursor.close();
            return (int) calID;
        }
        else
        {
            calendarCursor.close();
            return 1;
        }
    }

    /**
     * Collects every id first and closes the cursor, then deletes each event through its own URI.
     * Cancellation stops the deletions early, and the return value is always -1.
     */
    public int removeAllEvents()
    {

        ArrayList<Long> eventId = new ArrayList<Long>();

        // A null selection reads events from all calendars, not only from the calendar that
        // restores go into.
        Cursor cur = getCalendarManagedCursor( new String[] { "_id" }, null, "events" );

        if( cur != null )
        {
            if( cur.moveToFirst() )
            {
                do
                {
                    long calID = cur.getLong( 0 );
                    eventId.add( calID );
                }
                while( cur.moveToNext() );
            }
            cur.close();
        }
        for( int i = 0; i < eventId.size(); i++ )
        {
            if( isCancelled() )
                break;
            Uri url_busy_cal = Uri.parse( getCalendarUriBase() + "events" );
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId( url_busy_cal, eventId.get( i ) );
            myCon.getContentResolver().delete( deleteUri, null, null );
        }
        return -1;
    }

    /**
     * Queries the legacy calendar authority first and falls back to com.android.calendar when that
     * gives no cursor. An IllegalArgumentException from either query is swallowed, so null means
     * both failed. The caller owns the returned cursor and must close it.
     */
    private Cursor getCalendarManagedCursor( String[] projection, String where, String table )
    {
        Uri calendars = Uri.parse( "content://calendar/" + table );
        Cursor calCursor = null;
        try
        {
            calCursor = myCon.getContentResolver().
                query( calendars,
                       projection,
                       where,
                       null,
                       null );
        }
        catch( IllegalArgumentException e )
        {
        }
        if( calCursor == null )
        {
            // try again
            calendars = Uri.parse( "content://com.android.calendar/" + table );
            try
            {
                calCursor = myCon.getContentResolver().
                    query( calendars,
                           projection,
                           where,
                           null,
                           null );
            }
            catch( IllegalArgumentException e )
            {

            }

        }
        return calCursor;
    }

    /**
     * Returns the authority base, ending in a slash, for whichever provider answers a calendars
     * query, trying the legacy one first. Returns null if neither answers. Each probe cursor is
     * closed at once.
     */
    private String getCalendarUriBase()
    {
        String calendarUriBase = null;
        Uri calendars = Uri.parse( "content://calendar/calendars" );
        Cursor managedCursor = null;
        try
        {
            managedCursor = myCon.getContentResolver().
                query( calendars,
                       null,
                       null,
                       null,
                       null );
        }
        catch( Exception e )
        {

        }
        if( managedCursor != null )
        {
            calendarUriBase = "content://calendar/";
            managedCursor.close();
        }
        else
        {
            calendars = Uri.parse( "content://com.android.calendar/calendars" );
            try
            {
                managedCursor = myCon.getContentResolver().
                    query( calendars,
                           null,
                           null,
                           null,
                           null );
            }
            catch( Exception e )
            {

            }
            if( managedCursor != null )
            {
                calendarUriBase = "content://com.android.calendar/";
                managedCursor.close();
            }
        }
        return calendarUriBase;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    /**
     * Implemented by the caller and invoked from onPostExecute after restoreCalendar returns,
     * whether or not it failed.
     */
    interface RestoreCalendarTaskInterface
    {
        public void onRestoreCalendarTaskCompleted();
    }
}
