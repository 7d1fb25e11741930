package com.dordero.android.idriveonline.sharelist;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.activities.TimelineJobTest;
import host.StartApp;

/** A file of a share restored from the share's list shows its download running in its row. */
@RunWith(RobolectricTestRunner.class)
public class ShareListDownloadJobTest {

    @Test
    public void aRestoreFromTheShareListShowsItsDownload() throws Exception {
        host.StandInServer.start();
        String user = AccountJobsTest.newUser();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, user);
        TimelineJobTest.photo(user, "a.jpg", System.currentTimeMillis()); // on the server only, not on the phone
        for (String step : new String[] {"close", "launch", "drawer", "click My files", "row mylistview 0", "row - Photos",
                "long mylistview a.jpg", "menu id_share", "row - Copy link", "back", "back", "back", "drawer", "click Share",
                "row mylistview 0", "row mylistview 0 id_restore"}) {
            phone.step(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("a.jpg | 5 bytes | Downloading…"));
    }
}
