package app.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

@RunWith(RobolectricTestRunner.class)
public class SmsBackupJobTest {

    @Test
    public void messagesInTwoThreadsBackUpFromTheBackupScreen() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.sms("5551111", "hello from one", 1, 1700000000000L);
        host.Phone.sms("5551111", "reply to one", 2, 1700000060000L);
        host.Phone.sms("5552222", "hi two", 1, 1700000120000L);

        PhoneJobSupport.backUpOnTheBackupScreen(5, 4); // the SMS row, category 4

        Path xml = PhoneJobSupport.serverFile(user, "sms.xml");
        assertNotNull("sms.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        assertTrue(text, text.contains("hello from one") && text.contains("reply to one") && text.contains("hi two"));
        assertTrue(text, text.contains("5551111") && text.contains("5552222"));
        // once sent, the exported messages do not stay in the app's files
        String[] left = new java.io.File(app.getFilesDir(), "sms").list();
        assertTrue(java.util.Arrays.toString(left), left == null || left.length == 0);
    }
}
