package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aListingGivesTheTreeStatusThenOneRowPerItem() {
        ResponseParser parser = new ResponseParser(8, context);
        parser.parseXmlString("<tree message=\"SUCCESS\" api_type=\"md5\"><item fname=\"a.jpg\" size=\"3\"/><item fname=\"b\"/></tree>");
        assertEquals("SUCCESS", parser.getMessage());
        assertTrue(parser.getMd5Flag());
        assertEquals(3, parser.getResults().size());
        assertEquals("a.jpg", parser.getResults().get(1).get("fname"));
    }

    @Test
    public void anErrorReplyCarriesItsDescriptionAndNoRecordsIsFlagged() {
        ResponseParser error = new ResponseParser(8, context);
        error.parseXmlString("<tree message=\"ERROR\" desc=\"INVALID PATH\"/>");
        assertEquals("INVALID PATH", error.getErrorDesc());

        ResponseParser empty = new ResponseParser(8, context);
        empty.parseXmlString("<tree message=\"SUCCESS\" desc=\"NO RECORDS\"/>");
        assertTrue(empty.isNoRecords());
    }

    @Test
    public void aSearchResultFileWithoutAThumbAttributeIsStillStored() {
        String reply = "<tree message=\"SUCCESS\"><item restype=\"1\" resname=\"notes.txt\" path=\"/docs/\""
                + " size=\"5\" ver=\"1\" lmd=\"2024/01/02 10:00:00\" save_time=\"0\" attrib_star=\"0\"/></tree>";
        new ResponseParser(8, context).parseFileList(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)),
                context, "/", "search", true, "");
        assertNotNull(new FileDatabase(context).getFileInfo("/docs", "notes.txt"));
    }

    @Test
    public void inAccountInfoTheFirstAttributeIsTheStatusWhateverItsName() {
        ResponseParser parser = new ResponseParser(5, context);
        parser.parseXmlString("<accountinfo status=\"FAIL\" desc=\"ACCOUNT IS BLOCKED\" quota=\"5\"/>");
        assertEquals("FAIL", parser.getMessage());
        assertEquals("ACCOUNT IS BLOCKED", parser.getErrorDesc());
        assertEquals("5", parser.getResults().get(0).get("quota"));
    }
}
