package com.dordero.android.idriveonline.settings;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.MediaBackupJobTest;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

/** Upload quality (settings): good sends a large photo compressed, original sends it as it is. */
@RunWith(RobolectricTestRunner.class)
public class UploadQualityJobTest {

    /** A camera photo of more than 500 KB (noise does not compress), listed by the device's MediaStore. */
    private static File largePhoto(String name) throws Exception {
        File photo = host.Phone.media("photo", "DCIM/Camera", name);
        BufferedImage image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(name.hashCode());
        for (int y = 0; y < 1200; y++) for (int x = 0; x < 1200; x++) image.setRGB(x, y, random.nextInt());
        ImageIO.write(image, "jpg", photo);
        assertTrue(photo.length() >= 512000);
        return photo;
    }

    /** Backs up the Photos row of the Backup screen once the screen lists it. */
    private static void backUpPhotos() throws Exception {
        RecyclerView list = MediaBackupJobTest.backupScreenList();
        assertTrue(PhoneJobSupport.waitFor(() -> !MediaBackupJobTest.rowText(list, 1).isEmpty(), 15000));
        MediaBackupJobTest.backUp(list, 1);
    }

    @Test
    public void photosAreUploadedInTheQualityChosenInSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        SettingsActivity settings = SettingsJobTest.open();
        assertEquals(app.getString(R.string.good_quality_selected), SettingsJobTest.row(settings, "uplquality").getSummary().toString());

        // good (a new user's setting): the photo goes up compressed, under its name with the extension in capitals
        File good = largePhoto("IMG_0501.jpg");
        backUpPhotos();
        Path up = serverFile(user, "IMG_0501.JPG");
        assertNotNull(appLog(), up);
        assertTrue(Files.size(up) < good.length());

        // original chosen in settings: the next photo goes up as it is
        SettingsJobTest.click(settings, "uplquality");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        assertEquals(app.getString(R.string.original_quality_selected), SettingsJobTest.row(settings, "uplquality").getSummary().toString());
        File original = largePhoto("IMG_0502.jpg");
        backUpPhotos();
        up = serverFile(user, original.getName());
        assertNotNull(appLog(), up);
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(up));
    }
}
