package com.dordero.android.idriveonline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the older XMLParser differs from app.util.ResponseParser: listing rows go to the store. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withAContextAFileListingIsWrittenToTheFileTableNotTheList() {
        XMLParser parser = new XMLParser(8, context);
        parser.parseDocument("<tree message=\"SUCCESS\" path=\"/docs/\">"
                + "<item restype=\"1\" resname=\"p.jpg\" size=\"7\" ver=\"2\" lmd=\"2026/01/02 03:04:05\" thumb=\"N\" attrib_star=\"0\""
                + " capture_date='{\"ct\":\"1500\"}'/></tree>", context, "/docs/", "file", "");

        assertEquals("SUCCESS", parser.getResponse());
        assertEquals(1, parser.getTotalList().size());
        try (Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, null,
                "referencefolder=? AND filename=?", new String[] {"/docs/", "p.jpg"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("7", c.getString(c.getColumnIndexOrThrow("contentlength")));
            // an image without a thumbnail flag is shown with one; a JSON capture date gives its "ct"
            assertEquals("Y", c.getString(c.getColumnIndexOrThrow("hasthumbnail")));
            assertEquals("1500", c.getString(c.getColumnIndexOrThrow("capturedate")));
            assertEquals("NA", c.getString(c.getColumnIndexOrThrow("chk")));
        }
    }

    @Test
    public void parsedFromAStringItemsStayInTheListAndAnErrorKeepsItsDescription() {
        XMLParser listing = new XMLParser(8, context);
        listing.parseDocument("<tree message=\"SUCCESS\"><item resname=\"a\"/><item resname=\"b\"/></tree>");
        assertEquals(3, listing.getTotalList().size());
        assertEquals("b", listing.getTotalList().get(2).get("resname"));

        XMLParser error = new XMLParser(8, context);
        error.parseDocument("<tree message=\"error\" desc=\"INVALID PATH\"/>");
        assertEquals("error", error.getResponse());
        assertEquals("INVALID PATH", error.getErrorMessage());
    }
}
