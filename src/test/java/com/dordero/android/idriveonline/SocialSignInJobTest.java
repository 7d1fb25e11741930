package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPrefs;
import host.StartApp;

/** Each social button signs a new user in through its service's stand-in (the host's), on to the new account's encryption choice. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInJobTest {

    private StartApp signIn(String service, String email) throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        phone.step("signin-as " + service + " " + email);
        phone.step("click btn_" + service + "_signin");
        for (int i = 0; i < 10 && !(phone.top() instanceof ChooseEncryption) && !phone.screen().contains("dialog"); i++) phone.step("wait 1");
        return phone;
    }

    private static void signedInAs(StartApp phone, String email) {
        assertEquals(phone.screen() + AccountJobsTest.appLog(), ChooseEncryption.class, phone.top().getClass());
        assertEquals(email, AppPrefs.getPreferences().getString("username", ""));
    }

    @Test
    public void googleSignsInTheAccountChosenOnThePhone() throws Exception {
        String user = AccountJobsTest.newUser();
        signedInAs(signIn("google", user), user);
    }

    @Test
    public void facebookSignsInTheFacebookAppsAccount() throws Exception {
        String user = AccountJobsTest.newUser();
        signedInAs(signIn("facebook", user), user);
    }

    @Test
    public void microsoftSignsInTheAccountOfItsPage() throws Exception {
        String user = AccountJobsTest.newUser();
        signedInAs(signIn("microsoft", user), user);
    }

    @Test
    public void appleWithAHiddenAddressAsksForOneToMailThenSignsIn() throws Exception {
        String relay = "r" + System.nanoTime() + "@privaterelay.appleid.com", mail = AccountJobsTest.newUser();
        StartApp phone = signIn("apple", relay);
        phone.step("type id_communication_email_address " + mail);
        phone.step("click button1");
        for (int i = 0; i < 10 && phone.top() instanceof HomescreenActivity; i++) phone.step("wait 1");
        signedInAs(phone, relay);
        assertEquals(mail, AppPrefs.getPreferences().getString("emailid", ""));
    }
}
