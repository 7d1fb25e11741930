package com.dordero.android.idriveonline.calllogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The call log screens read back a calllogs.xml in the shape the call log backup writes: one
 * "call" element per call, its values in attributes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallLogParserTest {

    private File write(String xml) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "calllogs.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void callsComeBackInFileOrderWithTheirValues() throws Exception {
        File file = write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<callLog>\n"
                + "<call callLogIdentifier=\"11\" name=\"Ann\" callLogType=\"1\" number=\"5550101\" date=\"1700000000000\" duration=\"42\" />\n"
                + "<call callLogIdentifier=\"12\" name=\"Unknown\" callLogType=\"2\" number=\"5550102\" date=\"1700000100000\" duration=\"0\" />\n"
                + "<call callLogIdentifier=\"13\" name=\"Bo\" callLogType=\"3\" number=\"5550103\" date=\"1700000200000\" duration=\"7\" />\n"
                + "</callLog>");
        CallLogParser parser = new CallLogParser();
        parser.parseXML(RuntimeEnvironment.getApplication(), file.getAbsolutePath());
        Hashtable<Integer, CallLogInfo> calls = parser.getcallLogs();

        assertEquals(3, calls.size());
        assertEquals("11", calls.get(0).getEventID());
        assertEquals("Ann", calls.get(0).getName());
        assertEquals("1", calls.get(0).getCallLogType());
        assertEquals("5550101", calls.get(0).getNumber());
        assertEquals("1700000000000", calls.get(0).getDate());
        assertEquals("42", calls.get(0).getDuration());
        assertEquals("2", calls.get(1).getCallLogType());
        assertEquals("Unknown", calls.get(1).getName());
        assertEquals("13", calls.get(2).getEventID());
        assertEquals("3", calls.get(2).getCallLogType());
    }

    @Test
    public void aFileWithoutCallsGivesNoTable() throws Exception {
        File file = write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<callLog></callLog>");
        CallLogParser parser = new CallLogParser();
        parser.parseXML(RuntimeEnvironment.getApplication(), file.getAbsolutePath());
        // the list screen then downloads the file again
        assertNull(parser.getcallLogs());
    }
}
