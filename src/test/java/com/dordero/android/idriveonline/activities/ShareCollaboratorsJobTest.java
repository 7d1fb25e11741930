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
import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.sharelist.SharedWithMeTabActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.ShareInfo;
import util.AppPrefs;

/** Inviting collaborators to a Sync item from the collaborators screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareCollaboratorsJobTest {

    /** A signed-in owner whose Sync drive (turned on as the dashboard's Enable does) holds /docs/a.txt. */
    static String ownerOfASyncItem() throws Exception {
        String owner = signIn();
        AccountJobsTest.enableSync();
        ShareJobSupport.upload(AppPrefs.getPrefs().getString("idrivesync_username", ""), "/docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        return owner;
    }

    /** Shares the Sync item /docs/a.txt from the collaborators screen, as the Sync list's share opens it, with the right
     *  picked from the permission icon's list (0 "Can View", 1 "Can Edit"). */
    static ShareAddCollaboratorsActivity invite(String friend, int right) {
        ArrayListContainer.setFilesForShare(null);
        ArrayListContainer.getFilesForShare().add(new ShareInfo("/docs/a.txt", "file", "a.txt", "Y", "", "1", ""));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareAddCollaboratorsActivity.class).putExtra("isFromSync", true);
        ActivityController<ShareAddCollaboratorsActivity> c = Robolectric.buildActivity(ShareAddCollaboratorsActivity.class, start).setup();
        ShareAddCollaboratorsActivity screen = c.get();

        screen.findViewById(R.id.id_img_permisson_icon).performClick();
        ListView rights = ShadowDialog.getLatestDialog().findViewById(R.id.id_custom_list);
        rights.performItemClick(null, right, right);
        ((RecipientEditTextView) screen.findViewById(R.id.id_edit_email_address)).setText(friend);
        screen.findViewById(R.id.id_txt_send).performClick();
        return screen;
    }

    /** The collaborator signs up and opens "shared with me", then the item: its listing, one file. */
    static ShareListActivity collaboratorsListing(String friend) throws Exception {
        ShareJobSupport.signUp(friend);
        AppPrefs.getPrefs().edit().putInt(SharedWithMeTabActivity.ACTIVE_TAB_KEY, 1).commit();
        SharedWithMeTabActivity tabs = Robolectric.buildActivity(SharedWithMeTabActivity.class).setup().get();
        ListView rows = tabs.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 15000));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShareListActivity shared = Robolectric.buildActivity(ShareListActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ListView files = shared.findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> files.getCount() - files.getFooterViewsCount() == 1, 15000));
        return shared;
    }

    /** A change made with the share session the collaborator's app holds: the reply. */
    static String deleteWithTheSession() throws Exception {
        String evs = "https://" + AppPrefs.getPrefs().getString("shareevsserver", "") + "/evs/";
        return post(evs + "deleteFile", AppPrefs.getPrefs().getString("sharecookie", ""), "p=/docs/a.txt");
    }

    @Test
    public void theCollaboratorsScreenSharesTheItemWithTheAddressGiven() throws Exception {
        ownerOfASyncItem();
        String friend = "f" + System.nanoTime() + "@example.com";
        ShareAddCollaboratorsActivity screen = invite(friend, 0);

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
        ownerOfASyncItem();
        String friend = "f" + System.nanoTime() + "@example.com";
        assertTrue(appLog(), waitFor(invite(friend, 0)::isFinishing, 15000));

        ShareListActivity shared = collaboratorsListing(friend);
        ListView files = shared.findViewById(R.id.mylistview);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Intent open = shadowOf(shared).getNextStartedActivity();
        assertEquals(PagerActivityNew.class.getName(), open.getComponent().getClassName());
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, open).setup().get();
        assertTrue(waitFor(() -> viewer.findViewById(R.id.id_delete) != null, 15000));
        // a shared file's viewer offers no delete
        assertEquals(View.GONE, viewer.findViewById(R.id.id_delete).getVisibility());

        // with the share session the app holds, a change is refused while the item still lists
        String refused = deleteWithTheSession();
        assertTrue(refused, refused.contains("ERROR"));
        String evs = "https://" + AppPrefs.getPrefs().getString("shareevsserver", "") + "/evs/";
        String left = post(evs + "browseFolder", AppPrefs.getPrefs().getString("sharecookie", ""), "p=/docs/a.txt&json=yes");
        assertTrue(left, left.contains("SUCCESS") && left.contains("a.txt"));
    }

    @Test
    public void aCollaboratorWithEditRightsMayChangeTheItem() throws Exception {
        ownerOfASyncItem();
        String friend = "f" + System.nanoTime() + "@example.com";
        assertTrue(appLog(), waitFor(invite(friend, 1)::isFinishing, 15000));

        collaboratorsListing(friend);
        String done = deleteWithTheSession();
        assertTrue(done, done.contains("SUCCESS"));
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
