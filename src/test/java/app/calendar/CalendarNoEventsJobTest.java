package app.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dordero.android.idriveonline.AccountJobsTest;
import host.StartApp;

/** On a phone (not a Chrome OS one) with no calendar events, Select all
 *  and Backup now tell that none were found. A class of its own: after CalendarBackupJobTest's backup in the same JVM the
 *  Calendar row stays on "Checking for duplicates…". */
@RunWith(RobolectricTestRunner.class)
public class CalendarNoEventsJobTest {

    @Test
    public void aPhoneWithNoEventsIsToldSo() throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, AccountJobsTest.newUser());
        for (String step : new String[] {"click id_select_all", "click ok_button", "click id_backup_button"}) {
            phone.step(step);
        }
        for (int i = 0; i < 20 && !phone.screen().contains("[4] Calendar | No calendar"); i++) phone.step("wait 1");
        assertTrue(phone.screen(), phone.screen().contains("[4] Calendar | No calendar events found"));
        assertFalse(ShadowToast.showedToast("This calendar event cannot be opened here."));
    }
}
