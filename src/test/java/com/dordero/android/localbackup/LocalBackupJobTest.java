package com.dordero.android.localbackup;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import app.localbackup.LocalBackupHomeActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;
import com.dordero.android.idriveonline.util.Utility;

import host.StandInDrive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Backing up chosen categories of the phone to the Wi-Fi drive. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupJobTest {

    private Application app;
    private String user;

    /** A file on the drive's share (read on this machine, where the stand-in serves it), found by name (or the start of its name) under the folder of the given user. */
    static SmbFile onTheDrive(String user, String name) throws Exception {
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, "admin", StandInDrive.PASSWORD);
        return find(new SmbFile("smb://127.0.0.1/drive/", auth), user, name);
    }

    private static SmbFile find(SmbFile folder, String user, String name) throws Exception {
        for (SmbFile f : folder.listFiles()) {
            if (f.isDirectory()) {
                SmbFile hit = find(f, user, name);
                if (hit != null) return hit;
            } else if (f.getName().startsWith(name) && f.getPath().contains("/" + user + "/")) {
                return f;
            }
        }
        return null;
    }

    static byte[] read(SmbFile f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new SmbFileInputStream(f)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Waits while the phone runs the backup services the app started, until the file is on the drive and they have ended. */
    static SmbFile awaitOnTheDrive(String user, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(appLog(), waitFor(() -> {
            try {
                return !Utility.isMyServiceRunning(app, LocalBackupDataService.class.getName())
                        && !Utility.isMyServiceRunning(app, LocalBackupUploadService.class.getName()) && onTheDrive(user, name) != null;
            } catch (Exception e) {
                return false;
            }
        }, 60000));
        return onTheDrive(user, name);
    }

    /** Chooses one category on the local backup screen (opened from the local backup home) and taps Backup now. */
    static void backUp(int row) throws Exception {
        LocalBackupHomeActivity home = Robolectric.buildActivity(LocalBackupHomeActivity.class).setup().get();
        home.findViewById(R.id.rl_local_backup).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LocalBackupallActivtiy.class.getName(), next.getComponent().getClassName());
        LocalBackupallActivtiy screen = Robolectric.buildActivity(LocalBackupallActivtiy.class, next).setup().get();
        // select all, then none, then the one row
        screen.findViewById(R.id.btnSelectAll).performClick();
        screen.findViewById(R.id.btnSelectAll).performClick();
        ListView list = screen.findViewById(R.id.lvBackupAllList);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        screen.findViewById(R.id.btnBackupNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInDrive.start(); // the phone is on the drive's Wi-Fi (host.Phone)
        // the drive signed in to once, as its listing asks
        WifiDriveListingActivity drive = WifiDriveSignInTest.openDriveFromHome();
        WifiDriveSignInTest.signIn(drive, StandInDrive.PASSWORD);
        assertTrue(waitFor(() -> drive.rootPath.length() > 0, 60000));
    }

    @Test
    public void contactsBackUpToTheDrive() throws Exception {
        host.Phone.contact("Ann Lee", "5550101", "ann@example.com");

        backUp(0);

        SmbFile zip = awaitOnTheDrive(user, "contacts.zip");
        assertNotNull(appLog(), zip);
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(read(zip)))) {
            assertEquals("contacts.xml", in.getNextEntry().getName());
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Ann Lee"));
        }
    }

    @Test
    public void aDocumentBacksUpToTheDrivesOtherFiles() throws Exception {
        File doc = host.Phone.media("document", "Documents", "Notes.pdf");

        backUp(7); // Other files

        SmbFile copy = awaitOnTheDrive(user, "Notes_" + doc.length() + "_"); // its size and checksum added to its name
        assertNotNull(appLog(), copy);
        assertTrue(copy.getPath(), copy.getPath().contains("/Other Files/"));
    }

    @Test
    public void aDocumentWithoutAnExtensionBacksUpToTheDrive() throws Exception {
        File doc = host.Phone.media("document", "Documents", "Notes");

        backUp(7); // Other files

        assertNotNull(appLog(), awaitOnTheDrive(user, "Notes_" + doc.length() + "_"));
    }

    /** A photo on the device's shared storage, known to its media index. */
    private File aPhoto() throws Exception {
        return host.Phone.media("photo", "DCIM/Camera", "IMG_" + System.nanoTime() + ".jpg");
    }

    /** Backs up the photos and returns the photo's copy on the drive (its name with its size added). */
    private SmbFile backUpPhoto(File photo) throws Exception {
        backUp(4);
        assertTrue(waitFor(() -> UtilityLocalBackupAll.insertThread != null && !UtilityLocalBackupAll.insertThread.isAlive(), 60000));
        return awaitOnTheDrive(user, photo.getName().replace(".jpg", "_" + photo.length() + ".jpg"));
    }

    @Test
    public void aPhotoAlreadyOnTheDriveIsNotQueuedAgain() throws Exception {
        assertNotNull(appLog(), backUpPhoto(aPhoto()));
        // once its uploads are done the Photos row is no longer queued, and it is backed up again
        LocalBackupallActivtiy screen = Robolectric.buildActivity(LocalBackupallActivtiy.class).setup().get();
        ListView list = screen.findViewById(R.id.lvBackupAllList);
        assertEquals(android.view.View.INVISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.id_cancel).getVisibility());
        Thread firstScan = UtilityLocalBackupAll.insertThread;
        backUp(4);
        assertTrue(waitFor(() -> UtilityLocalBackupAll.insertThread != firstScan && !UtilityLocalBackupAll.insertThread.isAlive(), 60000));
        assertEquals(0, Utility.getAllImageFilesForLocalUpload_count(app));
        assertEquals(app.getString(R.string.PHOTOS_All_UPTODATE), UtilityLocalBackupAll.gettext_Type(Utility.getidFor_backupAll_Local("Photos")));
    }

    /** Taps a row of the drive listing by its name; a folder opens. */
    private static void tapRow(WifiDriveListingActivity drive, String name) throws Exception {
        ListView list = drive.findViewById(R.id.listView1);
        for (int i = 0; i < drive.items.length; i++) {
            if (drive.items[i].toString().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                assertTrue(waitFor(() -> listedFolder(drive).endsWith("/" + name + "/"), 60000));
                return;
            }
        }
        throw new AssertionError(name + " not listed in " + listedFolder(drive));
    }

    /** The folder the listing shows once loaded, as its rows name their paths. */
    private static String listedFolder(WifiDriveListingActivity drive) {
        shadowOf(Looper.getMainLooper()).idle();
        if (drive.swipeRefresh.isRefreshing() || drive.items == null || drive.items.length == 0) return "";
        ListView list = drive.findViewById(R.id.listView1);
        String path = String.valueOf(list.getAdapter().getView(0, null, list).getContentDescription());
        return path.substring(0, path.length() - drive.items[0].toString().length());
    }

    @Test
    public void theListingShowsABackedUpPhotoAndItsRestoreBringsBackTheSameBytes() throws Exception {
        File photo = aPhoto();
        byte[] bytes = Files.readAllBytes(photo.toPath());
        SmbFile copy = backUpPhoto(photo);
        assertNotNull(appLog(), copy);
        // the finished notice takes the progress line's place, on a channel the app created
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(1120) != null, 15000));
        assertNull(shadowOf(nm).getNotification(1119));
        Notification done = shadowOf(nm).getNotification(1120);
        assertEquals("1 " + app.getString(R.string.FILES_UPLOADED), shadowOf(done).getContentText());
        assertNotNull(nm.getNotificationChannel(done.getChannelId()));
        // kept encrypted (whole AES blocks)
        assertEquals(0, copy.length() % 16);
        assertTrue(copy.length() > photo.length());
        assertTrue(photo.delete());

        // the listing opens at the user's folder on the drive, signed in with the kept password
        WifiDriveListingActivity drive = WifiDriveSignInTest.openDriveFromHome();
        assertTrue(waitFor(() -> drive.rootPath.length() > 0 && listedFolder(drive).equals(drive.rootPath), 60000));
        assertTrue(WifiDriveSignInTest.noDialogShowing());
        // nothing selected, no restore running: no Restore, Select all or cancel button
        assertFalse(drive.findViewById(R.id.id_restore).isShown() || drive.findViewById(R.id.id_selectall).isShown() || drive.findViewById(R.id.id_download_cancel).isShown());
        String parent = copy.getParent();
        String[] folders = parent.substring(parent.indexOf("/" + user + "/") + user.length() + 2).split("/");
        for (String folder : folders) tapRow(drive, folder);
        ListView list = drive.findViewById(R.id.listView1);
        int row = -1;
        for (int i = 0; i < drive.items.length; i++) if (drive.items[i].toString().equals(copy.getName())) row = i;
        assertTrue(copy.getName() + " listed", row >= 0);

        // its restore icon: the download service that the listing binds to and starts brings the photo back
        list.getAdapter().getView(row, null, list).findViewById(R.id.id_restore).performClick();
        assertTrue(waitFor(() -> photo.isFile() && photo.length() == bytes.length, 60000));
        assertArrayEquals(appLog(), bytes, Files.readAllBytes(photo.toPath()));
        // "Downloading…" closes, and the restore's notice counts the file
        assertTrue(waitFor(() -> WifiDriveSignInTest.noDialogShowing() && shadowOf(nm).getNotification(1122) != null, 15000));
        assertEquals("1" + app.getString(R.string.files_downloaded), shadowOf(shadowOf(nm).getNotification(1122)).getContentText());
        // the restore done, its cancel button goes
        assertTrue(waitFor(() -> !drive.findViewById(R.id.id_download_cancel).isShown(), 15000));
    }
}
