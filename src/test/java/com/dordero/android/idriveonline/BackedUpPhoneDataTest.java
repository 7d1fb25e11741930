package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.phone.ContactActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone's backed-up contacts open in their own viewer from the file list. */
@RunWith(RobolectricTestRunner.class)
public class BackedUpPhoneDataTest {

    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    static void tapRow(RecyclerView list, String name) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (CloudBrowseTest.shows(list.getChildAt(i), name)) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void theContactsFolderOfAPhoneOpensTheContactsViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(app);
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("dedup", "yes").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the phone's backup folder on the server holds its contacts backup
        Path devices = files.getParent().getParent().resolve("users").resolve(files.getFileName()).resolve("devices");
        Properties device = new Properties();
        try (Stream<Path> s = Files.list(devices)) {
            device.load(Files.newBufferedReader(s.findFirst().get()));
        }
        Path folder = files.resolve(device.getProperty("ReferencingFolder").replaceAll("^/|/$", ""));
        Files.createDirectories(folder.resolve("Contacts"));
        Files.write(folder.resolve("Contacts/contacts.vcf"), "BEGIN:VCARD\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));

        Intent root = new Intent(app, FileListActivity.class).putExtra("drivepath", "/").putExtra("drivename", "");
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, root).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        list.getChildAt(0).performClick(); // the phone
        waitFor(() -> { layout(list); return CloudBrowseTest.shows(list, "Contacts"); });
        tapRow(list, "Contacts");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
