package com.dordero.android.idriveonline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.PlayServicesAdvertisingId;
import host.StartApp;

/** A Facebook import, which starts outside the app, is a device of the account: My files lists its photos, and deleting it
 *  from My files deletes them and the import on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesAdvertisingId.class) // the start command's phone, with its advertising id
public class ImportJobTest {

    @Test
    public void anImportIsListedAndDeleted() throws Exception {
        host.StandInServer.start();
        String user = AccountJobsTest.newUser(), key = URLEncoder.encode(user, StandardCharsets.UTF_8);
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, user);
        // the import's device and photo on the stand-in, as STUB_IMPORTS makes them
        Files.write(Paths.get("target/stubserver/data/users", key, "devices", "fb1.properties"), ("Identifier=fb1\nName=Facebook\n"
                + "Nickname=Facebook\nType=FACEBOOK\nReferencingFolder=/Facebook_fb1/\ndevice_id=f1\nctime=0\n").getBytes(StandardCharsets.UTF_8));
        Path photos = Files.createDirectories(Paths.get("target/stubserver/data/files", key, "Facebook_fb1"));
        Files.write(photos.resolve("beach.jpg"), new byte[] {1, 2, 3});
        for (String step : new String[] {"close", "launch", "drawer", "click My files", "refresh", "row mylistview Facebook"}) {
            phone.step(step);
        }
        for (int i = 0; i < 20 && !phone.screen().contains("beach.jpg"); i++) phone.step("wait 1"); // the folder's listing answers
        assertTrue(phone.screen(), phone.screen().contains("beach.jpg"));
        for (String step : new String[] {"back", "long mylistview Facebook", "click Delete", "click button1"}) {
            phone.step(step);
        }
        assertTrue(phone.screen(), AccountJobsTest.waitFor(() -> !Files.exists(photos)));
        for (int i = 0; i < 20 && phone.screen().contains("Facebook"); i++) phone.step("wait 1"); // the list drops its row
        assertFalse(phone.screen(), phone.screen().contains("Facebook"));
        for (String step : new String[] {"wait", "refresh"}) phone.step(step);
        assertFalse(phone.screen(), phone.screen().contains("Facebook")); // nor does it come back
    }
}
