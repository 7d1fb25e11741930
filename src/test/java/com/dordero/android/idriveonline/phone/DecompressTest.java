package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Restoring contacts fetches their photos as one zip and opens each photo from it by name.
 */
public class DecompressTest {

    private static String read(ZipInputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void anEntryIsOpenedByItsName() throws Exception {
        File zip = File.createTempFile("photos", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("Pixel/Contacts/photos/ann.jpg"));
        out.write("ann".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("bob.jpg"));
        out.write("bob".getBytes("UTF-8"));
        out.close();

        Decompress decompress = new Decompress(zip.getAbsolutePath());
        assertEquals("bob", read(decompress.getInputStream("bob.jpg")));
        assertEquals("ann", read(decompress.getInputStream("ann.jpg")));
        assertNull(decompress.getInputStream("carl.jpg"));
        zip.delete();
    }
}
