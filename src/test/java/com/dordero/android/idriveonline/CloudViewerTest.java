package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.PagerActivityNew;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filebrowser.ListFragment;

/**
 * Opening cloud files from the file list: a photo full screen, a document, the photo grid, an
 * audio stream; and a file's earlier versions from its viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudViewerTest {

    private Context context;
    private Path files;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = signUpNewUser(context);
        Files.createDirectories(files.resolve(dev() + "docs"));
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", files.resolve(dev() + "docs/p.jpg").toFile());
        Files.write(files.resolve(dev() + "docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
    }

    /** The view shows a fetched picture (a bitmap not from the app's resources, e.g. not the placeholder). */
    static boolean showsPicture(android.widget.ImageView view) {
        android.graphics.drawable.Drawable d = view.getDrawable();
        if (d instanceof android.graphics.drawable.TransitionDrawable) d = ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1);
        return d instanceof android.graphics.drawable.BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
    }

    /** My files as the drawer opens it (the account's root, no device id), then My Phone and docs tapped: the list of docs. */
    static FileListActivity docsFromMyFiles(Context context) throws Exception {
        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        ((android.widget.ListView) dashboard.findViewById(R.id.nav_list)).performItemClick(null, 0, 0);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        for (String folder : new String[] {context.getString(R.string.DEFAULT_PHONE_NAME), "docs"}) {
            View[] row = new View[1];
            waitFor(() -> {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); // room for the phone's nine folders
                list.layout(0, 0, 480, 2000);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (CloudBrowseTest.shows(list.getChildAt(i), folder)) row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            });
            row[0].performClick();
        }
        return activity;
    }

    /** Opens docs from My files and taps the row of the file; returns the screen it starts. */
    Intent tap(String name) throws Exception {
        return tap(name, 2);
    }

    Intent tap(String name, int rows) throws Exception {
        FileListActivity activity = docsFromMyFiles(context);
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (CloudBrowseTest.shows(list.getChildAt(i), name)) list.getChildAt(i).performClick();
        }
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aPhotoOpensFullScreenInThePager() throws Exception {
        Intent pager = tap("p.jpg");
        assertEquals(PagerActivityNew.class.getName(), pager.getComponent().getClassName());
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, pager).setup().get();
        Fragment shown = viewer.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        assertTrue(String.valueOf(shown), shown instanceof app.filebrowser.BackupListFragment);
        // the photo itself, full size, in the zoomable view of the pager
        androidx.viewpager.widget.ViewPager pages = viewer.findViewById(R.id.viewPager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
        // the screen laid out as a whole: the pager gets room, the button row shows its images
        View screen = viewer.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertTrue(pages.getHeight() > 0);
        android.widget.ImageView delete = viewer.findViewById(R.id.id_delete);
        assertTrue(delete.getWidth() > 0 && delete.getDrawable() != null);
        android.widget.ImageView photo = pages.findViewById(R.id.imgView1);
        waitFor(() -> showsPicture(photo));
    }

    @Test
    public void eachPhotoOpensAtItsOwnPage() throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", files.resolve(dev() + "docs/q.jpg").toFile());
        java.util.Set<String> opened = new java.util.HashSet<>();
        for (String photo : new String[] {"p.jpg", "q.jpg"}) {
            PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, tap(photo, 3)).setup().get();
            android.widget.TextView count = viewer.findViewById(R.id.id_count_pager);
            waitFor(() -> count.getText().toString().endsWith("of 2"));
            opened.add(count.getText().toString());
        }
        assertEquals(opened.toString(), 2, opened.size());
    }

    @Test
    public void aDocumentOpensInTheFileViewer() throws Exception {
        Intent pager = tap("a.txt");
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, pager).setup().get();
        Fragment shown = viewer.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        assertTrue(String.valueOf(shown), shown instanceof ListFragment);
        View root = viewer.getWindow().getDecorView();
        waitFor(() -> CloudBrowseTest.shows(root, "a.txt"));
    }

    @Test
    public void thePhotosOfAFolderShowAsAThumbnailGrid() throws Exception {
        Files.copy(files.resolve(dev() + "docs/p.jpg"), files.resolve(dev() + "docs/q.jpg"));
        Intent intent = new Intent(context, FileListActivity.class).putExtra("drivepath", "/" + dev() + "docs/").putExtra("drivename", "docs")
                .putExtra("device_id", context.getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", "")); // as the device's row opens it
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.mylistview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

        // the pager's grid button opens the folder's photos as a grid
        Intent grid = new Intent(context, com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity.class)
                .putExtra("drivepath", "/" + dev() + "docs/").putExtra("drivename", "docs").putExtra("category", "gallery")
                .putExtra("isDualPane", false).putExtra("selectedFullPath", "/" + dev() + "docs/");
        android.app.Activity thumbs = Robolectric.buildActivity(com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity.class, grid).setup().get();
        RecyclerView cells = thumbs.findViewById(R.id.recyclerView);
        // a date header, then the two photos
        waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getItemCount() == 3);
        cells.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        cells.layout(0, 0, 480, 800);
        android.widget.ImageView photo = cells.getChildAt(1).findViewById(R.id.photo_imageView);
        waitFor(() -> showsPicture(photo));
    }

    /** The server keeps an earlier version of docs/a.txt ("one"); the current one is "two". */
    void earlierVersion() throws Exception {
        Path versions = files.getParent().getParent().resolve("versions").resolve(files.getFileName());
        Path meta = files.getParent().getParent().resolve("meta").resolve(files.getFileName());
        Files.createDirectories(versions.resolve(dev() + "docs/a.txt~v"));
        Files.createDirectories(meta.resolve(dev() + "docs"));
        Files.write(versions.resolve(dev() + "docs/a.txt~v/1"), "one".getBytes(StandardCharsets.UTF_8));
        Files.write(files.resolve(dev() + "docs/a.txt"), "two".getBytes(StandardCharsets.UTF_8));
        long then = System.currentTimeMillis() - 86400000L;
        Files.write(meta.resolve(dev() + "docs/a.txt~m"), ("ver=2\nv.1=3|" + then + "|NA\nlmd=" + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The version numbers of the version rows of the list (each: version, date, size, date). */
    java.util.List<String> versionsShown(android.widget.ListView rows) {
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            if (row instanceof java.util.List && !context.getString(R.string.version_lmd).equals(((java.util.List<?>) row).get(1)))
                shown.add(String.valueOf(((java.util.List<?>) row).get(0)));
        }
        return shown;
    }

    @Test
    public void aFileWithEarlierVersionsListsThem() throws Exception {
        earlierVersion();
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, tap("a.txt")).setup().get();
        viewer.findViewById(R.id.id_fileIcon).performClick();
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FileVersionListingFragment);
        FileVersionListingFragment versions = (FileVersionListingFragment) viewer.getSupportFragmentManager().findFragmentByTag("dialog");
        android.widget.ListView rows = versions.getView().findViewById(android.R.id.list);
        waitFor(() -> versionsShown(rows).contains("1") && versionsShown(rows).contains("2"));
    }

    @Test
    public void anAudioFileStreamsFromTheServerWithAToken() throws Exception {
        Files.write(files.resolve(dev() + "docs/s.mp3"), new byte[]{1, 2, 3, 4});
        // a player on the phone that plays https streams
        android.content.ComponentName player = new android.content.ComponentName("org.example.player", "org.example.player.Play");
        android.content.IntentFilter streams = new android.content.IntentFilter(Intent.ACTION_VIEW);
        streams.addDataScheme("https");
        streams.addDataType("audio/*");
        streams.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, streams);

        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, tap("s.mp3", 3)).setup().get();
        viewer.findViewById(R.id.id_fileIcon).performClick();
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        String url = play.getData().toString();
        assertTrue(url, url.contains("/evs/datafiles/") && url.contains("token="));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            org.junit.Assert.assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
    }

    /** A document fetched again after a download that broke off (its partial temp file left) holds only its own bytes. */
    @Test
    public void aDocumentFetchedAgainAfterABrokenDownloadHoldsOnlyItsBytes() throws Exception {
        String path = "/" + dev() + "docs/a.txt";
        context.getSharedPreferences("IDrivePrefFile", 0).edit().putString("dedup", "no").commit(); // an account without dedup: paths as stored
        java.io.File dir = new java.io.File(com.dordero.android.idriveonline.util.Utility.modifiedStringForLinuxSystem(
                android.os.Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/temp1" + path));
        dir.mkdirs();
        Files.write(new java.io.File(dir, "tempfile.file").toPath(), "hel".getBytes(StandardCharsets.UTF_8));
        com.dordero.android.idriveonline.util.DownloadTask task = new com.dordero.android.idriveonline.util.DownloadTask(context,
                new com.dordero.android.idriveonline.util.DownloadInterface() {
                    @Override public void onDownloadTaskCompleted(String fileName, String strResponse) { }
                    @Override public void setProgress(Integer p) { }
                    @Override public void showMyDialog() { }
                }, false, "0", "", "");
        task.execute("a.txt", path, "");
        waitFor(() -> task.getStatus() == com.dordero.android.idriveonline.util.AsyncTask.Status.FINISHED);
        assertEquals("SUCCESS", task.getResult());
        assertEquals("hello", new String(Files.readAllBytes(new java.io.File(task.getDownloadedPath()).toPath()), StandardCharsets.UTF_8));
    }
}
