package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dordero.android.idriveonline.AccountJobsTest;
import host.StartApp;

/** On the phone, as the host takes the steps: the battery saver's seek bar moved to its middle and OK tapped; the
 *  settings screen shows the new level after the app is started anew. */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverJobTest {

    @Test
    public void theLevelSetOnTheSeekBarIsKept() throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, AccountJobsTest.newUser());
        for (String step : new String[] {"back", "click button1", "drawer", "click Settings", "click Battery saver", "seek - 50",
                "click seek_ok", "close", "launch", "drawer", "click Settings"}) {
            phone.step(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("Battery saver | 45% battery."));
    }
}
