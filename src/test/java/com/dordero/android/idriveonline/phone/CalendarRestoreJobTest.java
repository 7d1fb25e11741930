package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dordero.android.idriveonline.R;

import app.calendar.CalendarBackupJobTest;
import app.calendar.CalendarUploader;

/** Calendar: the backup listed with titles and times, and restored to the device in place of what it has. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRestoreJobTest {

    /**
     * Backs up two events, lets the device change (deleting one or both), opens the backup in the
     * calendar screen and selects all of it; returns the screen's list.
     */
    private CalendarListingFragment backUpChangeAndSelectAll(Consumer<Application> sinceBackup) throws Exception {
        return backUpChangeAndSelectAll(app -> { }, sinceBackup);
    }

    private CalendarListingFragment backUpChangeAndSelectAll(Consumer<Application> beforeBackup, Consumer<Application> sinceBackup) throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Mine");
        cal.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
        CalendarBackupJobTest.addEvent(app, "Team meeting", 1700000000000L);
        CalendarBackupJobTest.addEvent(app, "Dentist", 1700100000000L);
        beforeBackup.accept(app);
        PhoneJobSupport.offMain(() -> new CalendarUploader(app).startUpload());
        Path xml = PhoneJobSupport.serverFile(user, "events.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);
        sinceBackup.accept(app);

        CalendarActivity screen = PhoneJobSupport.openPhoneFolder(CalendarActivity.class, "Calendar", PhoneJobSupport.serverFolder(user, xml));
        CalendarListingFragment list = (CalendarListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_calendarlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 20000));
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(((TextView) row.findViewById(R.id.listdata_calendar)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.date_textview)).getText());
        }
        assertEquals(Set.of("Team meeting | Tue, Nov 14, 2023, 10:13 PM", "Dentist | Thu, Nov 16, 2023, 02:00 AM"), shown);
        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        return list;
    }

    /** Restore, then the restore way chosen in the dialog (0 keeps the device's events, 1 deletes them first). */
    private static void restore(CalendarListingFragment list, int way) {
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, way, way);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theBackupShowsTheEventsAndARestoreReplacesWhatTheDeviceHas() throws Exception {
        // since the backup: both events deleted, another one added
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> {
            app.getContentResolver().delete(Events.CONTENT_URI, null, null);
            CalendarBackupJobTest.addEvent(app, "Lunch", 1700200000000L);
        });
        // a tap on an event shows its details beside the list (a tablet: the sw600dp layout has two panes)
        ListView rows = list.getView().findViewById(R.id.mylist);
        int dentist = "Dentist".equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.listdata_calendar))
                .getText().toString()) ? 0 : 1;
        list.mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(rows.getAdapter().getView(dentist, null, rows), dentist, rows.getAdapter().getItemId(dentist));
        shadowOf(Looper.getMainLooper()).idle();
        View details = list.requireActivity().findViewById(R.id.id_calendardetailfragment);
        assertEquals("Dentist", ((TextView) details.findViewById(R.id.calendar_event_title)).getText().toString());
        assertEquals("Office", ((TextView) details.findViewById(R.id.location_text)).getText().toString());
        assertEquals("About Dentist", ((TextView) details.findViewById(R.id.note_text)).getText().toString());

        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        restore(list, 1);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> restored(list), 10000));
        assertEquals(Set.of("Team meeting@1700000000000", "Dentist@1700100000000"), titles());
    }

    @Test
    public void onAPhoneATapOpensTheEventInItsOwnScreen() throws Exception {
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> { });
        list.mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.getView().findViewById(R.id.mylist);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent next = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CalendarDetailPhoneActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theEventsOwnScreenOnAPhoneTurnsWithTheDevice() throws Exception {
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> { });
        list.mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.getView().findViewById(R.id.mylist);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.android.controller.ActivityController<CalendarDetailPhoneActivity> screen = org.robolectric.Robolectric
                .buildActivity(CalendarDetailPhoneActivity.class, shadowOf(list.requireActivity()).getNextStartedActivity()).setup();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment) instanceof CalendarDetailsFragment);
    }

    @Test
    public void aRestoreThatKeepsTheDevicesEventsAddsOnlyTheMissingOnes() throws Exception {
        // since the backup: the dentist's event deleted, another one added
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> {
            app.getContentResolver().delete(Events.CONTENT_URI, Events.TITLE + " = ?", new String[] {"Dentist"});
            CalendarBackupJobTest.addEvent(app, "Lunch", 1700200000000L);
        });
        restore(list, 0);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> restored(list), 10000));
        java.util.List<String> all = new java.util.ArrayList<>();
        for (Map<String, Object> r : host.Phone.rows(Events.CONTENT_URI)) all.add(r.get(Events.TITLE) + "@" + r.get(Events.DTSTART));
        java.util.Collections.sort(all);
        assertEquals(java.util.List.of("Dentist@1700100000000", "Lunch@1700200000000", "Team meeting@1700000000000"), all);
    }

    @Test
    public void anAllDayEventWithoutATimeZoneIsRestoredAtItsTime() throws Exception {
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> {
            ContentValues allDay = new ContentValues();
            allDay.put(Events.ALL_DAY, 1);
            allDay.putNull(Events.EVENT_TIMEZONE);
            app.getContentResolver().update(Events.CONTENT_URI, allDay, Events.TITLE + " = ?", new String[] {"Dentist"});
        }, app -> app.getContentResolver().delete(Events.CONTENT_URI, null, null));
        restore(list, 1);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> restored(list), 10000));
        assertEquals(Set.of("Team meeting@1700000000000", "Dentist@1700100000000"), titles());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aReminderOffsetWithAFractionShowsItsMinutes() throws Exception {
        // the dentist's reminder 15 minutes before; the backup then holds its offset as "900.0" seconds
        CalendarListingFragment list = backUpChangeAndSelectAll(app -> {
            ContentValues reminder = new ContentValues();
            for (Map<String, Object> r : host.Phone.rows(Events.CONTENT_URI)) {
                if ("Dentist".equals(r.get(Events.TITLE))) reminder.put(CalendarContract.Reminders.EVENT_ID, (Long) r.get(Events._ID));
            }
            reminder.put(CalendarContract.Reminders.MINUTES, 15);
            reminder.put(CalendarContract.Reminders.METHOD, 1);
            app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }, app -> {
            try {
                Path xml = PhoneJobSupport.serverFile(app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""), "events.xml");
                java.nio.file.Files.writeString(xml, java.nio.file.Files.readString(xml).replace("[900]]", "[900.0]]"));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        ListView rows = list.getView().findViewById(R.id.mylist);
        int dentist = "Dentist".equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.listdata_calendar))
                .getText().toString()) ? 0 : 1;
        list.mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(rows.getAdapter().getView(dentist, null, rows), dentist, rows.getAdapter().getItemId(dentist));
        shadowOf(Looper.getMainLooper()).idle();
        View details = list.requireActivity().findViewById(R.id.id_calendardetailfragment);
        assertEquals("15" + list.getString(R.string.minutes),
                ((TextView) details.findViewById(R.id.alarmtext_linear).findViewById(R.id.textView1)).getText().toString());
    }

    /** The screen has told the user the restore is done. */
    private static boolean restored(CalendarListingFragment list) {
        return list.getString(R.string.SUCCESS_RESTORE_CALENDAR_EVENTS).equals(ShadowToast.getTextOfLatestToast());
    }

    private static Set<String> titles() {
        Set<String> back = new HashSet<>();
        for (Map<String, Object> r : host.Phone.rows(Events.CONTENT_URI)) {
            back.add(r.get(Events.TITLE) + "@" + r.get(Events.DTSTART));
        }
        return back;
    }
}
