package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.R;

import app.calendar.ContactsUploader;

/** Contacts: an earlier backup chosen from the versions of the contacts backup. */
@RunWith(RobolectricTestRunner.class)
public class ContactsVersionJobTest {

    @Test
    public void anEarlierVersionListsTheContactsItHeld() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.contact("Ann Lee", "5550101", "ann@example.com");
        host.Phone.contact("Bob Ray", "5550102", "bob@example.com");
        PhoneJobSupport.offMain(() -> new ContactsUploader(app).startContactsBackup());
        host.Phone.contact("Cid Moe", "5550103", "cid@example.com");
        PhoneJobSupport.offMain(() -> new ContactsUploader(app).startContactsBackup());
        Path xml = PhoneJobSupport.serverFile(user, "contacts.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);

        ContactActivity screen = PhoneJobSupport.openPhoneFolder(ContactActivity.class, "Contacts", PhoneJobSupport.serverFolder(user, xml));
        MyContactListingFragment latest = (MyContactListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_contactlistfragment);
        ListView rows = latest.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 20000));

        // Version → the list of backups → the first one
        latest.getView().findViewById(R.id.id_version).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VersionListingFragment versions = (VersionListingFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView choices = versions.getView().findViewById(android.R.id.list);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> rowOfVersion(choices, "1") > 0, 10000));
        int first = rowOfVersion(choices, "1");
        choices.performItemClick(null, first, first);
        shadowOf(Looper.getMainLooper()).idle();

        MyContactListingFragment earlier = (MyContactListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_contactlistfragment);
        ListView earlierRows = earlier.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> earlierRows.getAdapter() != null && earlierRows.getAdapter().getCount() == 2, 20000));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 2; i++) names.append(ContactsRestoreJobTest.texts(earlierRows.getAdapter().getView(i, null, earlierRows)).trim()).append(';');
        assertEquals("Ann Lee;Bob Ray;", names.toString());
    }

    /** The row of the version list that opens the given version (row 0 is the header). */
    private static int rowOfVersion(ListView choices, String version) {
        for (int i = 1; i < choices.getCount(); i++) {
            if (version.equals(String.valueOf(((java.util.List<?>) choices.getItemAtPosition(i)).get(0)))) return i;
        }
        return -1;
    }
}
