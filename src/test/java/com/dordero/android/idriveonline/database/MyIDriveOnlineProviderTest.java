package com.dordero.android.idriveonline.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyIDriveOnlineProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MyIDriveOnlineProvider.class, "com.dordero.idriveone.provider.MyIDriveOnlineProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private ContentValues upload(String path, String status) {
        ContentValues v = new ContentValues();
        for (String c : new String[]{"uploadfilename", "uploaddestpath", "uploadfileornt", "uploadfilesize", "uploaddatetime",
                "uploadlocation", "isbackupall", "uploadfilemime", "uploadfilemd5", "uploadusername", "uploadautoupload", "isphoto", "retrycount"}) {
            v.put(c, "0");
        }
        v.put("uploadfilepath", path);
        v.put("uploaddestpath", "/Phone/");
        v.put("uploadstatus", status);
        return v;
    }

    private int count(android.net.Uri uri, String where, String... args) {
        try (Cursor c = resolver.query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void uploadRowsAreInsertedQueriedUpdatedAndDeleted() {
        assertNotNull(resolver.insert(MyIDriveOnlineProvider.uploadInfoUri, upload("/sdcard/DCIM/a.jpg", "0")));
        // the same file for the same destination is queued once
        assertNull(resolver.insert(MyIDriveOnlineProvider.uploadInfoUri, upload("/sdcard/DCIM/a.jpg", "0")));
        assertEquals(2, resolver.bulkInsert(MyIDriveOnlineProvider.uploadInfoUri,
                new ContentValues[]{upload("/sdcard/DCIM/b.jpg", "0"), upload("/sdcard/DCIM/c.jpg", "0")}));
        assertEquals(3, count(MyIDriveOnlineProvider.uploadInfoUri, "uploadstatus=?", "0"));

        ContentValues done = new ContentValues();
        done.put("uploadstatus", "1");
        assertEquals(1, resolver.update(MyIDriveOnlineProvider.uploadInfoUri, done, "uploadfilepath=?", new String[]{"/sdcard/DCIM/b.jpg"}));
        assertEquals(1, count(MyIDriveOnlineProvider.uploadInfoUri, "uploadstatus=?", "1"));

        assertEquals(2, resolver.delete(MyIDriveOnlineProvider.uploadInfoUri, "uploadstatus=?", new String[]{"0"}));
        assertEquals(1, count(MyIDriveOnlineProvider.uploadInfoUri, null));
    }

    @Test
    public void aCategoryIsQueuedOncePerModule() {
        ContentValues photos = new ContentValues();
        photos.put(Constants.UPLOAD_CATEGORY_COL_NAME, 1);
        photos.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, 0);
        resolver.insert(MyIDriveOnlineProvider.uploadCategoryTableUri, photos);
        resolver.insert(MyIDriveOnlineProvider.uploadCategoryTableUri, photos);
        photos.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, 1);
        resolver.insert(MyIDriveOnlineProvider.uploadCategoryTableUri, photos);
        assertEquals(2, count(MyIDriveOnlineProvider.uploadCategoryTableUri, Constants.UPLOAD_CATEGORY_COL_NAME + "=?", "1"));
    }

    @Test
    public void renamingADeviceFolderLeavesAFolderItPrefixesAlone() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("idrivedb.db", 0, null);
        for (String folder : new String[]{"/Pixel/DCIM", "/Pixel_2/DCIM"}) {
            ContentValues row = new ContentValues();
            try (Cursor c = db.rawQuery("PRAGMA table_info(fileinfo)", null)) {
                while (c.moveToNext()) {
                    if (!c.getString(1).equals("_id")) row.put(c.getString(1), "0");
                }
            }
            row.put("referencefolder", folder);
            db.insert("fileinfo", null, row);
        }
        ContentValues rename = new ContentValues();
        rename.put("old", "Pixel");
        rename.put("new", "Phone");
        resolver.update(MyIDriveOnlineProvider.RENAME_URI, rename, "referencefolder LIKE '/Pixel%'", null);
        try (Cursor c = db.rawQuery("SELECT referencefolder FROM fileinfo ORDER BY _id", null)) {
            c.moveToNext();
            assertEquals("/Phone/DCIM", c.getString(0));
            c.moveToNext();
            assertEquals("/Pixel_2/DCIM", c.getString(0));
        }
    }
}
