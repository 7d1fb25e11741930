package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ExportDialogFragment;

/**
 * Contacts: the backed-up contacts shared as one vCard through an app the user picks.
 * Parked until the manifest declares the app's FileProvider (authority <package>.provider, paths res/xml/provider_paths).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsVcardJobTest {

    @Test
    public void aVcardExportOfTheBackupHoldsAllThree() throws Exception {
        MyContactListingFragment list = ContactsRestoreJobTest.openBackedUpContacts();
        ListView rows = list.getView().findViewById(R.id.mylist);
        // a mail app on the device takes the vCard
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/x-vCard");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);

        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_share, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ExportDialogFragment chooser = (ExportDialogFragment) list.getParentFragmentManager().findFragmentByTag("dialog");
        ListView apps = chooser.getView().findViewById(android.R.id.list);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent[] sent = new Intent[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                        && sent[0].getParcelableExtra(Intent.EXTRA_STREAM) != null, 10000));
        assertEquals("org.example.mail", sent[0].getComponent().getPackageName());
        File vcf = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/vcard/contacts.vcf");
        String card = read(vcf);
        assertEquals(card, 4, card.split("BEGIN:VCARD", -1).length);
        for (String s : new String[] {"Ann", "Bob", "Cid", "5550101", "5550102", "5550103"}) {
            assertTrue(s + " in " + card, card.contains(s));
        }
    }

    @Test
    public void aContactFoundBySearchIsTheOneShared() throws Exception {
        // FileProvider keeps the storage roots of the JVM's first test (a static cache); this test's storage is another folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        MyContactListingFragment list = ContactsRestoreJobTest.openBackedUpContacts();
        ListView rows = list.getView().findViewById(R.id.mylist);
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/x-vCard");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);

        // Search, "Cid", the one row found chosen and shared
        ContactActivity screen = (ContactActivity) list.requireActivity();
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_search));
        ((android.widget.EditText) screen.findViewById(R.id.edit_search)).setText("Cid");
        assertTrue(PhoneJobSupport.waitFor(() -> rows.getAdapter().getCount() == 1, 10000));
        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_share, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ExportDialogFragment chooser = (ExportDialogFragment) list.getParentFragmentManager().findFragmentByTag("dialog");
        ListView apps = chooser.getView().findViewById(android.R.id.list);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent[] sent = new Intent[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(
                () -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                        && sent[0].getParcelableExtra(Intent.EXTRA_STREAM) != null, 10000));
        String card = read(new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/vcard/contacts.vcf"));
        assertEquals(card, 2, card.split("BEGIN:VCARD", -1).length);
        assertTrue(card, card.contains("Cid"));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
