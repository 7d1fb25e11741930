package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertTrue;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.StartApp;

/** Earn free space, Install the desktop app, as the user does it (the host's steps): the link is mailed and the screen says so. */
@RunWith(RobolectricTestRunner.class)
public class FreeSpaceJobTest {

    @Test
    public void theDesktopAppMailIsConfirmed() throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, AccountJobsTest.newUser());
        for (String step : new String[] {"close", "launch", "drawer", "click Settings", "click Earn free space", "click Install the desktop app"}) {
            phone.step(step);
        }
        String sent = RuntimeEnvironment.getApplication().getString(R.string.EMAIL_SEND);
        assertTrue(AccountJobsTest.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
    }
}
