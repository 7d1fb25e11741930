package app.calllog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

@RunWith(RobolectricTestRunner.class)
public class CallLogBackupJobTest {

    @Test
    public void threeCallsOfDifferentTypesBackUpFromTheBackupScreen() throws Exception {
        String user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.call("5550001", CallLog.Calls.INCOMING_TYPE, 30, 1700000000000L);
        host.Phone.call("5550002", CallLog.Calls.OUTGOING_TYPE, 30, 1700000100000L);
        host.Phone.call("5550003", CallLog.Calls.MISSED_TYPE, 30, 1700000200000L);

        PhoneJobSupport.backUpOnTheBackupScreen(6, 5); // the call logs row, category 5

        Path xml = PhoneJobSupport.serverFile(user, "calllogs.xml");
        assertNotNull("calllogs.xml unpacked on the server; log: " + PhoneJobSupport.appLog(), xml);
        String text = new String(Files.readAllBytes(xml), "UTF-8");
        assertTrue(text, text.contains("number=\"5550001\"") && text.contains("callLogType=\"1\""));
        assertTrue(text, text.contains("number=\"5550002\"") && text.contains("callLogType=\"2\""));
        assertTrue(text, text.contains("number=\"5550003\"") && text.contains("callLogType=\"3\""));
    }
}
