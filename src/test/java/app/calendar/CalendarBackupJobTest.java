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

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

/** Calendar: the device's events backed up from the Backup screen (Calendar chosen, Backup tapped). */
@RunWith(RobolectricTestRunner.class)
public class CalendarBackupJobTest {

    /** An event on the phone, with its place and note. */
    public static void addEvent(Application app, String title, long start) {
        ContentValues v = new ContentValues();
        v.put(Events.EVENT_LOCATION, "Office");
        v.put(Events.DESCRIPTION, "About " + title);
        app.getContentResolver().update(host.Phone.event(title, start), v, null, null);
    }

    @Test
    public void twoEventsBackUpToTheServer() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        addEvent(app, "Team meeting", 1700000000000L);
        addEvent(app, "Dentist", 1700100000000L);

        PhoneJobSupport.backUpOnTheBackupScreen(4, 3); // the Calendar row; category 3

        Path xml = PhoneJobSupport.serverFile(user, "events.xml");
        assertNotNull("events.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        assertTrue(text, text.contains("Team meeting") && text.contains("Dentist"));
        // the Backup screen's Calendar row tells it
        androidx.recyclerview.widget.RecyclerView list = com.dordero.android.idriveonline.activities.MediaBackupJobTest.backupScreenList();
        String done = app.getString(com.dordero.android.idriveonline.R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> com.dordero.android.idriveonline.activities.MediaBackupJobTest.rowText(list, 4).contains(done), 15000));
    }
}
