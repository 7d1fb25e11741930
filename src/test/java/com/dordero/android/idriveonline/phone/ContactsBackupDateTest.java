package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A backed-up contacts folder shows when the server has its backup from (FileFolderDetailsTask). */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupDateTest {

    @Test
    public void theContactsScreenShowsTheDateOfTheBackupOnTheServer() throws Exception {
        ContactsRestoreJobTest.openBackedUpContacts();
        Context app = RuntimeEnvironment.getApplication();
        String user = app.getSharedPreferences("IDrivePrefFile", 0).getString("username", "");
        Path xml = PhoneJobSupport.serverFile(user, "contacts.xml");
        // the server's record dates the backup to a day of its own
        Path files = Paths.get("target/stubserver/data/files", URLEncoder.encode(user.toLowerCase(), StandardCharsets.UTF_8.name()));
        Path meta = files.getParent().getParent().resolve("meta").resolve(files.getFileName()).resolve(files.relativize(xml) + "~m");
        Properties record = new Properties();
        try (Reader in = Files.newBufferedReader(meta)) { record.load(in); }
        long then = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).parse("2021/03/04 12:00").getTime();
        record.setProperty("lmd", String.valueOf(then));
        try (Writer out = Files.newBufferedWriter(meta)) { record.store(out, null); }

        ContactActivity screen = PhoneJobSupport.openPhoneFolder(ContactActivity.class, "Contacts", PhoneJobSupport.serverFolder(user, xml));
        View fragment = screen.getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment).getView();
        TextView date = fragment.findViewById(R.id.id_backup_time_contact);
        String shown = "3" + app.getString(R.string.contact_backedup_date) + "2021/03/04";
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> shown.equals(date.getText().toString()), 20000));
        assertEquals(View.VISIBLE, fragment.findViewById(R.id.id_backup_header_contact).getVisibility());
    }
}
