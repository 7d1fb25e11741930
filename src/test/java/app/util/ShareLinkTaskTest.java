package app.util;

import static app.util.DownloadJobTest.signIn;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.ShareJobSupport;
import listeners.ShareListener;

/** ShareLinkTask reads the stand-in's GenerateShare reply: one path and link per item, or the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTaskTest {

    private static ShareLinkTask share(String... paths) throws Exception {
        FileListCache.setHistoryItems(null);
        for (String p : paths) FileListCache.getHistoryItems().add(new FileEntry(p, "file", "", "", "", "0",
                RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", ""))); // the item's device, as the list gives it
        boolean[] done = new boolean[1];
        ShareLinkTask task = new ShareLinkTask(RuntimeEnvironment.getApplication(), new ShareListener() {
            @Override
            public void onShareTaskCompleted(String[] links, int count, boolean hasFolders, boolean hasFiles) {
                done[0] = true;
            }
        }, false);
        task.execute("NO", "");
        assertTrue(waitFor(() -> done[0], 15000));
        return task;
    }

    @Test
    public void eachItemGetsItsLinkAndAMissingPathGivesTheServersReason() throws Exception {
        String user = signIn();
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "a.txt", "a".getBytes(StandardCharsets.UTF_8));
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "b.txt", "b".getBytes(StandardCharsets.UTF_8));

        ShareLinkTask two = share("/" + dev() + "docs/a.txt", "/" + dev() + "docs/b.txt");
        assertEquals("SUCCESS", two.getResultMessage());
        assertTrue(two.getLink(), two.getLink().matches("https://\\S+\\?k=\\w+"));
        assertEquals("/" + dev() + "docs/a.txt", two.getItemName());
        // every selected item carries the link made last
        assertEquals(two.getLink(), FileListCache.getHistoryItems().get(0).tag);

        ShareLinkTask missing = share("/" + dev() + "docs/none.txt");
        assertTrue(missing.getResultMessage(), missing.getResultMessage().startsWith("INVALID PATH"));
        assertNull(missing.getLink());
    }
}
