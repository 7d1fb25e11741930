package com.dordero.android.jobIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StartApp;

/** A file synced into the Sync folder shows as done when the Sync folder's chooser lists it again: it takes no second pick. */
@RunWith(RobolectricTestRunner.class)
public class SyncPickAgainJobTest {

    @Test
    public void aSyncedFileCannotBePickedAgain() throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        phone.step("phone document Notes.pdf");
        AccountJobsTest.signUpWithSteps(phone, AccountJobsTest.newUser());
        for (String step : new String[] {"back", "click button1", "drawer", "click Sync", "click button1", "wait 10", "drawer", "click Sync",
                "menu menu_upload", "row recyclerView Documents", "row recyclerView 0 itemCheckBox", "click id_upload"}) phone.step(step);
        for (int i = 0; i < 20 && !phone.screen().contains("[0] Notes.pdf | 10 bytes"); i++) phone.step("wait 1");
        assertTrue(phone.screen(), phone.screen().contains("[0] Notes.pdf | 10 bytes"));
        for (String step : new String[] {"menu menu_upload", "row recyclerView Documents"}) phone.step(step);
        RecyclerView list = phone.top().findViewById(R.id.recyclerView);
        assertEquals(phone.screen(), View.GONE, list.getChildAt(0).findViewById(R.id.itemCheckBox).getVisibility());
    }
}
