package app.calendar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

/** Contacts: the phone's contacts backed up from the Backup screen (Contacts chosen, Backup tapped). */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupJobTest {

    @Test
    public void threeContactsWithPhonesAndEmailsBackUpToTheServer() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.contact("Ann Lee", "5550101", "ann@example.com");
        host.Phone.contact("Bob Ray", "5550102", "bob@example.com");
        host.Phone.contact("Cid Moe", "5550103", "cid@example.com");

        PhoneJobSupport.backUpOnTheBackupScreen(0, 0); // the Contacts row; category 0

        Path xml = PhoneJobSupport.serverFile(user, "contacts.xml");
        assertNotNull("contacts.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        for (String s : new String[] {"Ann", "Bob", "Cid", "5550101", "5550102", "5550103",
                "ann@example.com", "bob@example.com", "cid@example.com"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
    }
}
