package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dordero.android.idriveonline.R;

import app.calendar.ContactsUploader;

/** Contacts: the backup listed with its details, and restored to the phone from the list. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRestoreJobTest {

    /**
     * Backs up three contacts, clears the device and opens the backup in the contacts screen;
     * returns the screen's list once it shows the three.
     */
    static MyContactListingFragment openBackedUpContacts() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.contact("Ann Lee", "5550101", "ann@example.com");
        host.Phone.contact("Bob Ray", "5550102", "bob@example.com");
        host.Phone.contact("Cid Moe", "5550103", "cid@example.com");
        PhoneJobSupport.offMain(() -> new ContactsUploader(app).startContactsBackup());
        Path xml = PhoneJobSupport.serverFile(user, "contacts.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);
        app.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI, null, null);

        ContactActivity screen = PhoneJobSupport.openPhoneFolder(ContactActivity.class, "Contacts", PhoneJobSupport.serverFolder(user, xml));
        MyContactListingFragment list = (MyContactListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_contactlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 20000));
        return list;
    }

    /** The texts a screen shows, in view order. */
    static String texts(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theBackupListsTheContactsWithTheirDetailsAndARestoreBringsThemBack() throws Exception {
        MyContactListingFragment list = openBackedUpContacts();
        ListView rows = list.getView().findViewById(R.id.mylist);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 3; i++) names.add(texts(rows.getAdapter().getView(i, null, rows)).trim());
        assertEquals(Set.of("Ann Lee", "Bob Ray", "Cid Moe"), names);

        // a tap on a row shows its details beside the list (a tablet: the sw600dp layout has two panes)
        android.view.View first = rows.getAdapter().getView(0, null, rows);
        String name = texts(first).trim();
        rows.performItemClick(first, 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = texts(list.requireActivity().findViewById(R.id.id_contactdetailfragment));
        String mail = name.substring(0, 3).toLowerCase() + "@example.com";
        assertTrue(shown, shown.contains(name) && shown.contains(mail) && shown.contains("555010"));

        // select all, Restore, keep what the phone has
        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog how = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        how.getListView().performItemClick(null, 0, 0);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> list.getString(R.string.SUCCESS_RESTORE_CONTACTS)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        Set<String> back = new HashSet<>();
        for (Map<String, Object> r : host.Phone.rows(Data.CONTENT_URI)) {
            String mime = String.valueOf(r.get(Data.MIMETYPE));
            if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                back.add(r.get(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) + " "
                        + r.get(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            } else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    || mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                back.add(String.valueOf(r.get(Data.DATA1)));
            }
        }
        assertEquals(Set.of("Ann Lee", "Bob Ray", "Cid Moe", "5550101", "5550102", "5550103",
                "ann@example.com", "bob@example.com", "cid@example.com"), back);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theRestoreButtonOfAContactsDetailsBringsThatContactBack() throws Exception {
        MyContactListingFragment list = openBackedUpContacts();
        ListView rows = list.getView().findViewById(R.id.mylist);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        String name = texts(row).trim();
        rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        list.requireActivity().findViewById(R.id.id_contactdetailfragment).findViewById(R.id.restoreButton).performClick();
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> list.getString(R.string.SUCCESS_RESTORE_CONTACTS)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        Set<String> back = new HashSet<>();
        for (Map<String, Object> r : host.Phone.rows(Data.CONTENT_URI)) {
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(r.get(Data.MIMETYPE))) {
                back.add(r.get(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) + " "
                        + r.get(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }
        }
        assertEquals(Set.of(name), back);
    }

    @Test
    public void onAPhoneATapOpensTheContactInItsOwnScreen() throws Exception {
        MyContactListingFragment list = openBackedUpContacts();
        ListView rows = list.getView().findViewById(R.id.mylist);
        android.view.View first = rows.getAdapter().getView(0, null, rows);
        String name = texts(first).trim();
        rows.performItemClick(first, 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        assertTrue(texts(detail.getWindow().getDecorView()).contains(name));
    }

    @Test
    public void aContactWithNoNameIsBackedUpAndListedAsNoName() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.contact("Ann Lee", "5550101", "ann@example.com");
        // a contact with a phone number only
        host.Phone.contact("", "5550199", null);
        PhoneJobSupport.offMain(() -> new ContactsUploader(app).startContactsBackup());
        Path xml = PhoneJobSupport.serverFile(user, "contacts.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);

        ContactActivity screen = PhoneJobSupport.openPhoneFolder(ContactActivity.class, "Contacts", PhoneJobSupport.serverFolder(user, xml));
        MyContactListingFragment list = (MyContactListingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.id_contactlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 20000));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) names.add(texts(rows.getAdapter().getView(i, null, rows)).trim());
        assertEquals(Set.of("Ann Lee", "No name"), names);
    }
}
