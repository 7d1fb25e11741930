package com.dordero.android.idriveonline;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StartApp;

/** A folder's link by e-mail, as the user does it on the phone (the host's steps): My files, long-press, Share, Email link,
 *  the mail app; the mail's text is the app's share1.html template with the user and the link filled in. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkMailJobTest {

    @Test
    public void theMailOfAnEmailedFolderLinkHoldsTheLink() throws Exception {
        host.StandInServer.start();
        String user = AccountJobsTest.newUser();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, user);
        for (String step : new String[] {"close", "launch", "drawer", "click My files", "row mylistview 0", "long mylistview Photos", "menu id_share",
                "row - Email link"}) {
            phone.step(step);
        }
        // the stand-in mail app prints what it got
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            phone.step("row - Mail");
        } finally {
            System.setOut(out);
        }
        String mail = printed.toString("UTF-8");
        assertTrue(mail, mail.matches("(?s).*mail app got: .*text: Hi,\\s+" + Pattern.quote(user)
                + " has shared files with you\\. Use this link to view:\\s+https://\\S+\\?k=\\w+.*"));
    }
}
