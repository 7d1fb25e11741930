package com.dordero.android.idriveonline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StartApp;

/** Deleting a file from the Sync folder, as the user does it on the phone (the host's steps): long-press, Delete, confirm. */
@RunWith(RobolectricTestRunner.class)
public class SyncDeleteJobTest {

    @Test
    public void aLongPressedFileIsDeletedFromTheSyncFolderAfterConfirming() throws Exception {
        host.StandInServer.start();
        String user = AccountJobsTest.newUser();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, user);
        for (String step : new String[] {"close", "launch", "drawer", "click Sync", "click button1"}) { // Sync is off for a new account: Enable sync
            phone.step(step);
        }
        Path note = AccountJobsTest.stubData().resolve("files").resolve("sync_" + URLEncoder.encode(user, "UTF-8")).resolve("note.txt");
        Files.write(note, "hello".getBytes());

        for (String step : new String[] {"drawer", "click Sync", "long mylistview note.txt", "menu id_delete"}) {
            phone.step(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("button1: Delete"));
        phone.step("click button1");
        for (int i = 0; i < 20 && Files.exists(note); i++) phone.step("wait 1");
        assertFalse(AccountJobsTest.appLog(), Files.exists(note));
    }
}
