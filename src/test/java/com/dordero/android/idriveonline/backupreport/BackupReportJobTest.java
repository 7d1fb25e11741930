package com.dordero.android.idriveonline.backupreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.UploadSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Backup activity reports: the day's backups that the stand-in recorded show under today. */
@RunWith(RobolectricTestRunner.class)
public class BackupReportJobTest {

    private Application app;

    @Before
    public void signedUp() throws Exception {
        app = AccountJobsTest.signUpOnThisPhone(AccountJobsTest.newUser());
    }

    static BackupReportMainActivity openReports() throws InterruptedException {
        final BackupReportMainActivity reports = Robolectric.buildActivity(BackupReportMainActivity.class, new Intent()).setup().get();
        AccountJobsTest.waitFor(() -> reports.findViewById(R.id.no_records).getVisibility() == android.view.View.VISIBLE
                || ((ExpandableListView) reports.findViewById(R.id.ListView_backupReport)).getExpandableListAdapter() != null);
        return reports;
    }

    @Test
    public void theDaysBackupShowsUnderToday() throws Exception {
        // what a finished photo backup of 3 files sends
        Thread sent = new Thread(() -> new UploadSummary(app).uploadSummary("S", "12", 3, 0));
        sent.start();
        sent.join(15000);

        BackupReportMainActivity reports = openReports();
        ExpandableListView list = (ExpandableListView) reports.findViewById(R.id.ListView_backupReport);
        assertNotNull(AccountJobsTest.appLog(), list.getExpandableListAdapter());
        assertEquals(app.getString(R.string.today), list.getExpandableListAdapter().getGroup(0).toString());
        list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
        Intent day = shadowOf(reports).getNextStartedActivity();
        assertNotNull(day);

        final BackupReportActivity report = Robolectric.buildActivity(BackupReportActivity.class, day).setup().get();
        assertTrue(AccountJobsTest.waitFor(() -> ((ListView) report.findViewById(R.id.listView1)).getAdapter() != null));
        ListView rows = (ListView) report.findViewById(R.id.listView1);
        TextView item = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.backed_item);
        assertEquals(com.dordero.android.idriveonline.util.Utility.getActivityReportType(12, app) + " ( 3 )", item.getText().toString());
    }

    @Test
    public void withNoBackupsTheScreenSaysSo() throws Exception {
        BackupReportMainActivity reports = openReports();
        assertEquals(android.view.View.VISIBLE, reports.findViewById(R.id.no_records).getVisibility());
    }
}
