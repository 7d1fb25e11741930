package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.R;

import app.calendar.CalendarBackupJobTest;
import app.calendar.CalendarUploader;

/** Calendar: an earlier backup chosen from the versions of the calendar backup. */
@RunWith(RobolectricTestRunner.class)
public class CalendarVersionJobTest {

    @Test
    public void anEarlierVersionListsTheEventsItHeld() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        CalendarBackupJobTest.addEvent(app, "Team meeting", 1700000000000L);
        PhoneJobSupport.offMain(() -> new CalendarUploader(app).startUpload());
        CalendarBackupJobTest.addEvent(app, "Dentist", 1700100000000L);
        PhoneJobSupport.offMain(() -> new CalendarUploader(app).startUpload());
        Path xml = PhoneJobSupport.serverFile(user, "events.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);

        CalendarActivity screen = PhoneJobSupport.openPhoneFolder(CalendarActivity.class, "Calendar", PhoneJobSupport.serverFolder(user, xml));
        CalendarListingFragment latest = (CalendarListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_calendarlistfragment);
        ListView rows = latest.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 20000));

        // Version → the list of backups → the first one
        latest.getView().findViewById(R.id.id_version).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VersionListingCalendarFragment versions = (VersionListingCalendarFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        ListView choices = versions.getView().findViewById(android.R.id.list);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> rowOfVersion(choices, "1") > 0, 10000));
        int first = rowOfVersion(choices, "1");
        choices.performItemClick(null, first, first);
        shadowOf(Looper.getMainLooper()).idle();

        CalendarListingFragment earlier = (CalendarListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_calendarlistfragment);
        ListView earlierRows = earlier.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> earlierRows.getAdapter() != null && earlierRows.getAdapter().getCount() == 1, 20000));
        assertEquals("Team meeting", ((TextView) earlierRows.getAdapter().getView(0, null, earlierRows)
                .findViewById(R.id.listdata_calendar)).getText().toString());
    }

    @Test
    public void tappingTheHeaderOfTheVersionListKeepsTheListOpen() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        CalendarBackupJobTest.addEvent(app, "Team meeting", 1700000000000L);
        PhoneJobSupport.offMain(() -> new CalendarUploader(app).startUpload());
        Path xml = PhoneJobSupport.serverFile(user, "events.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);

        CalendarActivity screen = PhoneJobSupport.openPhoneFolder(CalendarActivity.class, "Calendar", PhoneJobSupport.serverFolder(user, xml));
        CalendarListingFragment latest = (CalendarListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_calendarlistfragment);
        ListView rows = latest.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000));
        latest.getView().findViewById(R.id.id_version).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VersionListingCalendarFragment versions = (VersionListingCalendarFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        ListView choices = versions.getView().findViewById(android.R.id.list);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> rowOfVersion(choices, "1") > 0, 10000));

        choices.performItemClick(null, 0, 0); // the header row
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(versions.isAdded());
    }

    /** The row of the version list that opens the given version (row 0 is the header). */
    private static int rowOfVersion(ListView choices, String version) {
        for (int i = 1; i < choices.getCount(); i++) {
            if (version.equals(String.valueOf(((java.util.List<?>) choices.getItemAtPosition(i)).get(0)))) return i;
        }
        return -1;
    }
}
