package app.calendar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.DeviceTableProvider;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

/** Contacts (issue 12): the phone's contacts backed up from the Backup screen (Contacts chosen, Backup tapped). */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupJobTest {

    public static long addContact(Application app, String first, String last, String phone, String email) {
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts.DISPLAY_NAME, first + " " + last);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
        addData(app, id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, first + " " + last, first, last);
        addData(app, id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, CommonDataKinds.Phone.TYPE_MOBILE, null);
        addData(app, id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_HOME, null);
        return id;
    }

    private static void addData(Application app, long contactId, String mime, String data1, Object data2, String data3) {
        ContentValues v = new ContentValues();
        v.put(Data.CONTACT_ID, contactId);
        v.put(Data.RAW_CONTACT_ID, contactId);
        v.put(Data.MIMETYPE, mime);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, String.valueOf(data2));
        v.put(Data.DATA3, data3);
        app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    @Test
    public void threeContactsWithPhonesAndEmailsBackUpToTheServer() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        DeviceTableProvider.register(ContactsContract.AUTHORITY);
        addContact(app, "Ann", "Lee", "5550101", "ann@example.com");
        addContact(app, "Bob", "Ray", "5550102", "bob@example.com");
        addContact(app, "Cid", "Moe", "5550103", "cid@example.com");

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
