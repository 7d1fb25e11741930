package app.calendar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.CalendarContract.Events;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.DeviceTableProvider;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

/** Calendar (issue 13): the device's events backed up from the Backup screen (Calendar chosen, Backup tapped). */
@RunWith(RobolectricTestRunner.class)
public class CalendarBackupJobTest {

    public static void addEvent(Application app, String title, long start) {
        ContentValues v = new ContentValues();
        v.put(Events.ACCOUNT_TYPE, "LOCAL");
        v.put(Events.ACCOUNT_NAME, "me@example.com");
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, "Office");
        v.put(Events.DESCRIPTION, "About " + title);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        v.put(Events.RRULE, "");
        v.put(Events.HAS_ALARM, 0);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600000L);
        v.put(Events.CALENDAR_ID, 1);
        v.put(Events.ALL_DAY, 0);
        v.put(Events.DELETED, 0);
        app.getContentResolver().insert(Events.CONTENT_URI, v);
    }

    @Test
    public void twoEventsBackUpToTheServer() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        DeviceTableProvider.register("com.android.calendar");
        addEvent(app, "Team meeting", 1700000000000L);
        addEvent(app, "Dentist", 1700100000000L);

        PhoneJobSupport.backUpOnTheBackupScreen(4, 3); // the Calendar row; category 3

        Path xml = PhoneJobSupport.serverFile(user, "events.xml");
        assertNotNull("events.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        assertTrue(text, text.contains("Team meeting") && text.contains("Dentist"));
    }
}
