package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.ExportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Report a problem from settings: the mail app chosen gets the report with the app's log attached. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemJobTest {

    @Before
    public void signedUp() throws Exception {
        Application app = AccountJobsTest.signUpOnThisPhone(AccountJobsTest.newUser());
    }

    @Test
    public void theReportGoesToTheChosenMailAppWithTheLog() {
        Application app = RuntimeEnvironment.getApplication();
        // a mail app on the phone
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, mailto);

        SettingsActivity settings = SettingsJobTest.open();
        Intent export = SettingsJobTest.click(settings, "reportproblem");
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());

        ExportActivity chooser = Robolectric.buildActivity(ExportActivity.class, export).setup().get();
        ListView apps = (ListView) chooser.findViewById(android.R.id.list);
        apps.performItemClick(null, 0, 0);
        ShadowActivity chosen = shadowOf(chooser);
        assertEquals(123, chosen.getResultCode());

        shadowOf(settings).receiveResult(export, chosen.getResultCode(), chosen.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(mailApp, mail.getComponent());
        assertEquals(true, String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains(
                app.getSharedPreferences("IDrivePrefFile", 0).getString("username", "?")));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dordero.android.idriveonline.provider/files/Applogger/idrive_log.txt", String.valueOf(log));
    }
}
