package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing the cloud through the app's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowseTest {

    private Context context;
    private Path files;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = signUpNewUser(context);
        Files.createDirectories(files.resolve(dev() + "docs/sub"));
        Files.write(files.resolve(dev() + "docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(files.resolve(dev() + "docs/sub/inner.txt"), "x".getBytes(StandardCharsets.UTF_8));
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void theFileListShowsTheServersFilesAndAFolderOpens() throws Exception {
        Intent intent = new Intent(context, FileListActivity.class)
                .putExtra("drivepath", "/" + dev() + "docs/").putExtra("drivename", "docs");
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(shows(root, "a.txt"));
        assertTrue(shows(root, "sub"));

        // the folder row opens the folder
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), "sub")) list.getChildAt(i).performClick();
        }
        waitFor(() -> shows(root, "inner.txt") || org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shows(root, "inner.txt"));
        assertTrue(((TextView) activity.findViewById(R.id.filepath)).getText().toString().endsWith("/sub"));
    }

    @Test
    public void myFilesFromTheDashboardOpensTheAccountsRoot() throws Exception {
        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        ((android.widget.ListView) dashboard.findViewById(R.id.nav_list)).performItemClick(null, 0, 0);
        Intent opened = org.robolectric.Shadows.shadowOf(dashboard).getNextStartedActivity();
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, opened).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(shows(activity.getWindow().getDecorView(), context.getString(R.string.DEFAULT_PHONE_NAME))); // the phone's folder
    }

    /** A query typed in the phone's search box, which the system hands to the app's default searchable screen. */
    private SearchListActivity search(String query) throws Exception {
        android.content.pm.PackageManager pm = context.getPackageManager();
        String searchable = pm.getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(context.getPackageName()).putExtra(SearchManager.QUERY, query);
        android.content.pm.ActivityInfo screen = pm.resolveActivity(intent, android.content.pm.PackageManager.GET_META_DATA).activityInfo;
        assertTrue(searchable.equals(screen.name) && screen.metaData.getInt("android.app.searchable") != 0);
        intent.setClassName(context, screen.name);
        return Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
    }

    @Test
    public void searchFindsAFileByPartOfItsNameAndANoMatchShowsTheEmptyText() throws Exception {
        SearchListActivity found = search("inne");
        View root = found.getWindow().getDecorView();
        waitFor(() -> shows(root, "inner.txt"));

        SearchListActivity none = search("zzznothing");
        TextView empty = none.findViewById(R.id.empty);
        String noFiles = context.getString(R.string.no_files);
        waitFor(() -> noFiles.equals(empty.getText().toString()));
    }

    @Test
    public void aSearchHitOpensAndItsFileDownloads() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        SearchListActivity found = search("inne");
        waitFor(() -> shows(found.getWindow().getDecorView(), "inner.txt"));
        ((SearchListFragment) found.getSupportFragmentManager().findFragmentById(R.id.id_listfragment)).listView.performItemClick(null, 0, 0);
        // the file opens beside the results; its Open downloads it (from the device the search reply named) and offers the apps for text
        waitFor(() -> found.findViewById(R.id.id_open) != null);
        found.findViewById(R.id.id_open).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView() != null);
    }

    /** Search results offer their Thumbnail view when they hold photos, not when they hold a song. */
    @Test
    public void searchResultsOfferTheThumbnailViewForPhotosOnly() throws Exception {
        Files.write(files.resolve(dev() + "docs/IMG_0001.jpg"), "jpg".getBytes(StandardCharsets.UTF_8));
        Files.write(files.resolve(dev() + "docs/Song.mp3"), "mp3".getBytes(StandardCharsets.UTF_8));
        host.StartApp phone = new host.StartApp().start();
        for (String step : new String[] {"drawer", "click My files", "search IMG"}) phone.step(step);
        assertTrue(phone.screen(), phone.screen().contains("IMG_0001.jpg") && phone.screen().contains("menu_thumb (Thumbnail view)"));
        phone.step("search Song");
        assertTrue(phone.screen(), phone.screen().contains("Song.mp3") && !phone.screen().contains("menu_thumb"));
    }

    @Test
    public void aStarredFileShowsInTheShortcutsList() throws Exception {
        SharedPreferences p = context.getSharedPreferences("IDrivePrefFile", 0);
        String[] outcome = new String[1];
        UpdateStarTask star = new UpdateStarTask(new UpdateStarInterface() {
            public void onSuccess(String response, String[] starParams) { outcome[0] = "ok"; }
            public void onFailure(String response, String[] starParams) { outcome[0] = "fail"; }
        }, context, "0", "");
        star.execute(new String[]{p.getString("username", ""), p.getString("password", ""),
                p.getString("servername", ""), "", "", "1"}, new String[]{"/" + dev() + "docs/a.txt"});
        waitFor(() -> outcome[0] != null);

        ShortcutActivity shortcuts = Robolectric.buildActivity(ShortcutActivity.class, new Intent(context, ShortcutActivity.class)).setup().get();
        View root = shortcuts.getWindow().getDecorView();
        waitFor(() -> shows(root, "a.txt"));
    }
}
