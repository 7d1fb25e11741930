package app.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.DeviceTableProvider;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

@RunWith(RobolectricTestRunner.class)
public class SmsBackupJobTest {

    public static void addSms(Application app, String thread, String address, String body, int type, long date) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("address", address);
        v.put("person", (String) null);
        v.put("body", body);
        v.put("type", type);
        v.put("date", date);
        v.put("read", 1);
        v.put("status", -1);
        app.getContentResolver().insert(Uri.parse("content://sms/"), v);
    }

    public static void addThread(Application app, String thread, int count) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("msg_count", count);
        app.getContentResolver().insert(Uri.parse("content://sms/conversations"), v);
    }

    @Test
    public void messagesInTwoThreadsBackUpFromTheBackupScreen() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        DeviceTableProvider.register("sms");
        addThread(app, "1", 2);
        addThread(app, "2", 1);
        addSms(app, "1", "5551111", "hello from one", 1, 1700000000000L);
        addSms(app, "1", "5551111", "reply to one", 2, 1700000060000L);
        addSms(app, "2", "5552222", "hi two", 1, 1700000120000L);

        PhoneJobSupport.backUpOnTheBackupScreen(5, 4); // the SMS row, category 4

        Path xml = PhoneJobSupport.serverFile(user, "sms.xml");
        assertNotNull("sms.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        assertTrue(text, text.contains("hello from one") && text.contains("reply to one") && text.contains("hi two"));
        assertTrue(text, text.contains("5551111") && text.contains("5552222"));
    }
}
