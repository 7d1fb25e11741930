package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.CloudBrowseTest.shows;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.appLog;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud file list's action mode: a long press on a row of FileListActivity
 * opens it, and each action its menu offers runs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListActionModeTest {

    private Context context;
    private Path files;
    private FileListActivity activity;
    private RecyclerView list;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = signUpNewUser(context);
        Files.createDirectories(files.resolve(dev() + "docs/sub"));
        Files.write(files.resolve(dev() + "docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A test ends when the app's background tasks it started (a folder listing, the storage
     * update after a move) have ended: one still running after it would write into the next
     * test's database, e.g. the copy's listing of docs/sub a row a.txt under docs/sub.
     */
    @After
    public void backgroundDone() throws Exception {
        waitFor(AccountJobsTest::backgroundIdle);
    }

    private void open(String path, int rows) throws Exception {
        Intent intent = new Intent(context, FileListActivity.class)
                .putExtra("drivepath", path).putExtra("drivename", "docs")
                .putExtra("device_id", context.getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", "")); // as the device's row opens it
        activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        layout();
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private FileFragment_new fragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileFragment_new) return (FileFragment_new) f;
        }
        throw new AssertionError("no file list");
    }

    /** Long-presses the row and picks the action from the action mode's own menu. */
    private FileFragment_new choose(String name, int action) {
        row(name).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        FileFragment_new files = fragment();
        assertNotNull("no action mode", files.oActionMode);
        MenuItem item = files.oActionMode.getMenu().findItem(action);
        assertNotNull("the menu does not offer it", item);
        assertTrue(files.fileListingActionModeCallback.onActionItemClicked(files.oActionMode, item));
        shadowOf(Looper.getMainLooper()).idle();
        return files;
    }

    private Dialog dialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return ((DialogFragment) f).getDialog();
    }

    @Test
    public void renameFromTheActionModeRenamesOnTheServer() throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", R.id.id_rename);
        Dialog rename = dialog("3_dialog");
        ((com.dordero.android.idriveonline.util.ClearableEditText) rename.findViewById(R.id.renameval)).setText("b.txt");
        rename.findViewById(R.id.rename_ok).performClick();
        waitFor(() -> Files.exists(files.resolve(dev() + "docs/b.txt")));
        assertFalse(Files.exists(files.resolve(dev() + "docs/a.txt")));
    }

    @Test
    public void deleteFromTheActionModeRemovesTheFileAfterConfirming() throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", R.id.id_delete);
        AlertDialog confirm = (AlertDialog) dialog("0_dialog");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Files.exists(files.resolve(dev() + "docs/a.txt")));
        waitFor(() -> list.getAdapter().getItemCount() == 1); // its row goes without a refresh
    }

    private void pasteInSub(int action) throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", action);
        Button paste = activity.findViewById(R.id.id_selectall);
        assertEquals(context.getString(action == R.id.id_copy ? R.string.paste : R.string.move), paste.getText().toString());
        row("sub").performClick();
        waitFor(() -> ((TextView) activity.findViewById(R.id.filepath)).getText().toString().endsWith("/sub"));
        paste.performClick();
        waitFor(() -> Files.exists(files.resolve(dev() + "docs/sub/a.txt")));
    }

    @Test
    public void copyFromTheActionModePastesIntoTheFolderOpenedNext() throws Exception {
        pasteInSub(R.id.id_copy);
        assertTrue(Files.exists(files.resolve(dev() + "docs/a.txt")));
    }

    @Test
    public void moveFromTheActionModeTakesTheFileToTheFolderOpenedNext() throws Exception {
        pasteInSub(R.id.id_cut);
        waitFor(() -> !Files.exists(files.resolve(dev() + "docs/a.txt")));
    }

    @Test
    public void shareCopyLinkPutsTheServersLinkOnTheClipboard() throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", R.id.id_share);
        AlertDialog share = (AlertDialog) dialog("dialog");
        ListView choices = share.getListView();
        assertEquals(context.getString(R.string.copy_Link), choices.getAdapter().getItem(3).toString());
        shadowOf(choices).performItemClick(3);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip());
        assertTrue(appLog(context), clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("http"));
    }

    @Test
    public void availableOfflineKeepsTheFileOnTheDevice() throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", R.id.id_offline);
        String added = context.getString(R.string.FILES_ADDED_TO_OFFLINE);
        waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        // the phone's job scheduler runs the offline job that the app enqueued
        Path offline = Environment.getExternalStorageDirectory().toPath().resolve("Android/data/" + context.getPackageName() + "/Offline");
        waitFor(() -> kept(offline));
        // and the job ends here, not in the next test
        waitFor(() -> !app.util.AppUtils.isServiceRunning(context, "com.dordero.android.idriveonline.offline.OfflineJobIntentService"));
    }

    @Test
    public void starFromTheActionModeStarsTheFileOnTheServer() throws Exception {
        open("/" + dev() + "docs", 2);
        choose("a.txt", R.id.it_shortcut);
        assertEquals(context.getString(R.string.FILES_ADDED_TO_SHORTCUT), ShadowToast.getTextOfLatestToast());
        Path meta = files.getParent().getParent().resolve("meta").resolve(files.getFileName()).resolve(dev() + "docs/a.txt~m");
        waitFor(() -> Files.isRegularFile(meta) && meta.toFile().length() > 0 && read(meta).contains("star=1"));
        fragment().onRefresh(); // the list, read again, marks the file starred
        waitFor(() -> list.getAdapter().getItemCount() == 2 && starShown("a.txt"));
        assertEquals(View.VISIBLE, row("a.txt").findViewById(R.id.id_fav).getVisibility());
    }

    /** Whether the file's row, laid out, shows its star (false while the list has no such row). */
    private boolean starShown(String name) {
        layout();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) return list.getChildAt(i).findViewById(R.id.id_fav).getVisibility() == View.VISIBLE;
        }
        return false;
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static boolean kept(Path dir) {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> all = Files.walk(dir)) {
            return all.anyMatch(p -> p.getFileName().toString().equals("a.txt") && Files.isRegularFile(p) && p.toFile().length() == 5);
        } catch (Exception e) {
            return false;
        }
    }
}
