package com.dordero.android.idriveonline.activities;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import chips.RecipientEditTextView;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.ShareInfo;

/** Inviting collaborators to an item (issue 17) from the collaborators screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareCollaboratorsJobTest {

    @Test
    public void theCollaboratorsScreenSharesTheItemWithTheAddressGiven() throws Exception {
        String owner = signIn();
        ShareJobSupport.upload(owner, "/docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String friend = "f" + System.nanoTime() + "@example.com";
        // the viewer's share button queues the open file and opens the screen
        ArrayListContainer.setFilesForShare(null);
        ArrayListContainer.getFilesForShare().add(new ShareInfo("/docs/a.txt", "file", "a.txt", "Y", "", "1", ""));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareAddCollaboratorsActivity.class).putExtra("isFromSync", true);
        ActivityController<ShareAddCollaboratorsActivity> c = Robolectric.buildActivity(ShareAddCollaboratorsActivity.class, start).setup();
        ShareAddCollaboratorsActivity screen = c.get();

        // view rights: the permission icon's list, "Can View"
        screen.findViewById(R.id.id_img_permisson_icon).performClick();
        ListView rights = ShadowDialog.getLatestDialog().findViewById(R.id.id_custom_list);
        rights.performItemClick(null, 0, 0);
        ((RecipientEditTextView) screen.findViewById(R.id.id_edit_email_address)).setText(friend);
        screen.findViewById(R.id.id_txt_send).performClick();

        assertTrue(appLog(), waitFor(screen::isFinishing, 15000));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(331, shadowOf(screen).getResultCode());
        assertEquals("SUCCESS", result.getStringExtra("Result"));
        String[] pair = result.getStringArrayExtra("Response");
        assertEquals("/docs/a.txt", pair[0]);
        assertTrue(pair[1], pair[1].matches("https://\\S+\\?k=\\w+"));
    }
}
