package com.dordero.android.idriveonline.sharelist;

import static com.dordero.android.idriveonline.AccountJobsTest.PASSWORD;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dordero.android.idriveonline.AccountJobsTest;
import host.StartApp;

/** On the phone, as the host takes the steps: a new user signs in again as the same device, shares a folder of My files
 *  from the list's action mode, and the drawer's Share row lists the link under "Shared by me"; a tap opens the folder. */
@RunWith(RobolectricTestRunner.class)
public class SharedByMeJobTest {

    @Test
    public void aFolderLinkMadeInMyFilesIsListedAndOpensFromTheShareRow() throws Exception {
        host.StandInServer.start();
        String user = AccountJobsTest.newUser();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, user);
        for (String step : new String[] {"close", "launch", "drawer", "click Logout", "click button1", "type username " + user, "type password " + PASSWORD,
                "click btn_signin"}) {
            phone.step(step);
        }
        // the sign-in and the device list are server calls: the list shows once they answer
        for (int i = 0; i < 20 && !phone.screen().contains("list id_listview: 3 rows"); i++) phone.step("wait 1");
        assertTrue(phone.screen(), phone.screen().contains("list id_listview: 3 rows")); // two headers, then the one phone
        for (String step : new String[] {"row id_listview 2", "click id_continue_button", "click button1", "close", "launch",
                "drawer", "click My files", "row mylistview 0", "long mylistview Photos", "menu id_share", "row - Copy link",
                "back", "back", "drawer", "click Share", "row mylistview 0"}) {
            phone.step(step);
        }
        for (int i = 0; i < 20 && !phone.screen().contains("[0] Photos\n"); i++) phone.step("wait 1"); // the shares' listing answers
        assertTrue(phone.screen(), phone.top() instanceof ShareListActivity && phone.screen().contains("[0] Photos\n"));
    }
}
