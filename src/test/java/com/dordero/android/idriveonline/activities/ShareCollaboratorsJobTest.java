package com.dordero.android.idriveonline.activities;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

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
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.sharelist.SharedWithMeTabActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.ShareInfo;
import util.AppPrefs;

/** Inviting collaborators to an item (issue 17) from the collaborators screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareCollaboratorsJobTest {

    /** Shares /docs/a.txt from the collaborators screen with "Can View" picked, as the viewer's share button opens it. */
    static ShareAddCollaboratorsActivity inviteToView(String friend) {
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
        return screen;
    }

    @Test
    public void theCollaboratorsScreenSharesTheItemWithTheAddressGiven() throws Exception {
        String owner = signIn();
        ShareJobSupport.upload(owner, "/docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String friend = "f" + System.nanoTime() + "@example.com";
        ShareAddCollaboratorsActivity screen = inviteToView(friend);

        assertTrue(appLog(), waitFor(screen::isFinishing, 15000));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(331, shadowOf(screen).getResultCode());
        assertEquals("SUCCESS", result.getStringExtra("Result"));
        String[] pair = result.getStringArrayExtra("Response");
        assertEquals("/docs/a.txt", pair[0]);
        assertTrue(pair[1], pair[1].matches("https://\\S+\\?k=\\w+"));
    }

    @Test
    public void aCollaboratorWithViewRightsListsTheItemButCannotChangeIt() throws Exception {
        String owner = signIn();
        ShareJobSupport.upload(owner, "/docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String friend = "f" + System.nanoTime() + "@example.com";
        assertTrue(appLog(), waitFor(inviteToView(friend)::isFinishing, 15000));

        // the collaborator opens "shared with me", the item, then the file in the viewer
        ShareJobSupport.signUp(friend);
        AppPrefs.getPrefs().edit().putInt(SharedWithMeTabActivity.ACTIVE_TAB_KEY, 1).commit();
        SharedWithMeTabActivity tabs = Robolectric.buildActivity(SharedWithMeTabActivity.class).setup().get();
        ListView rows = tabs.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 15000));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShareListActivity shared = Robolectric.buildActivity(ShareListActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ListView files = shared.findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> files.getCount() - files.getFooterViewsCount() == 1, 15000));
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Intent open = shadowOf(shared).getNextStartedActivity();
        assertEquals(PagerActivityNew.class.getName(), open.getComponent().getClassName());
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, open).setup().get();
        assertTrue(waitFor(() -> viewer.findViewById(R.id.id_delete) != null, 15000));
        // a shared file's viewer offers no delete
        assertEquals(View.GONE, viewer.findViewById(R.id.id_delete).getVisibility());

        // with the share session the app holds, a change is refused while the item still lists
        String session = AppPrefs.getPrefs().getString("sharecookie", "");
        String evs = "https://" + AppPrefs.getPrefs().getString("shareevsserver", "") + "/evs/";
        String refused = post(evs + "deleteFile", session, "p=/docs/a.txt");
        assertTrue(refused, refused.contains("ERROR"));
        String left = post(evs + "browseFolder", session, "p=/docs/a.txt&json=yes");
        assertTrue(left, left.contains("SUCCESS") && left.contains("a.txt"));
    }

    static String post(String url, String cookie, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookie);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
