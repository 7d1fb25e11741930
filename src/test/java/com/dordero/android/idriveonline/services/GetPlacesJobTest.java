package com.dordero.android.idriveonline.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.activities.TimeLineViewActivity_new;
import com.dordero.android.idriveonline.activities.TimelineJobTest;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;


/** Place names for timeline photos: each row waiting for a place ("-1") is given what the geocoder finds, once. */
@RunWith(RobolectricTestRunner.class)
public class GetPlacesJobTest {

    /** A timeline row as the timeline task stores it. */
    static ContentValues row(String path, String location, String place) {
        ContentValues v = new ContentValues();
        v.put("filename", path.substring(path.lastIndexOf('/') + 1));
        v.put("sourcepath", path);
        v.put("fileparentpath", path.substring(0, path.lastIndexOf('/') + 1));
        v.put("size", "5");
        v.put("version", "1");
        v.put("hasthumbnail", "Y");
        v.put("isshortcut", "0");
        v.put("shared", "");
        v.put("lastmodifieddate", "");
        v.put("capturedate", "1709640000000");
        v.put("savedate", "1709640000000");
        v.put("location", location);
        v.put("place", place);
        v.put("addresslineone", "");
        v.put("chk", "NA");
        v.put("mimetype", "image/jpeg");
        v.put("captureddateonly", "20240305");
        return v;
    }

    static String[] placeOf(Application app, String path) {
        try (Cursor c = app.getContentResolver().query(MyIDriveOnlineProvider.timelineViewInfoUri, new String[]{"place", "addresslineone"},
                "sourcepath = ?", new String[]{path}, null)) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    @Test
    public void everyPhotoWaitingForAPlaceIsResolvedOnce() throws Exception {
        String user = AccountJobsTest.newUser();
        Application app = AccountJobsTest.signUpOnThisPhone(user);
        TimelineJobTest.photo(user, "d.jpg", System.currentTimeMillis() - 86400000L);
        app.getContentResolver().insert(MyIDriveOnlineProvider.timelineViewInfoUri, row("/Photos/a.jpg", "48.8606x2.3376", "-1"));
        app.getContentResolver().insert(MyIDriveOnlineProvider.timelineViewInfoUri, row("/Photos/b.jpg", "0x0", "-1"));
        app.getContentResolver().insert(MyIDriveOnlineProvider.timelineViewInfoUri, row("/Photos/c.jpg", "", "Louvre, Paris"));

        // the timeline stores the server's photos, then enqueues the places job, which the phone runs
        Robolectric.buildActivity(TimeLineViewActivity_new.class, new Intent()).setup();
        assertTrue(AccountJobsTest.waitFor(() -> !"-1".equals(placeOf(app, "/Photos/a.jpg")[0]) && !"-1".equals(placeOf(app, "/Photos/b.jpg")[0])));

        // the phone's geocoder (host.Phone.Places) knows no address for this point: a located photo gets an empty place, as does one
        // without a usable location; a photo that has its place keeps it
        assertEquals("", placeOf(app, "/Photos/a.jpg")[0]);
        assertEquals("", placeOf(app, "/Photos/b.jpg")[0]);
        assertEquals("Louvre, Paris", placeOf(app, "/Photos/c.jpg")[0]);
    }

    @Test
    public void aPhotoWhoseLocationLacksItsLatitudeLetsThePlacesJobEnd() throws Exception {
        String user = AccountJobsTest.newUser();
        Application app = AccountJobsTest.signUpOnThisPhone(user);
        TimelineJobTest.photo(user, "d.jpg", System.currentTimeMillis() - 86400000L);
        app.getContentResolver().insert(MyIDriveOnlineProvider.timelineViewInfoUri, row("/Photos/a.jpg", "48.8606x2.3376", "-1"));
        app.getContentResolver().insert(MyIDriveOnlineProvider.timelineViewInfoUri, row("/Photos/e.jpg", "x2.3376", "-1"));

        Robolectric.buildActivity(TimeLineViewActivity_new.class, new Intent()).setup();
        assertTrue(AccountJobsTest.waitFor(() -> !"-1".equals(placeOf(app, "/Photos/a.jpg")[0])));
        // the pass that resolves nothing more ends the job
        assertTrue(AccountJobsTest.waitFor(() -> !AppUtils.isServiceRunning(app,
                "com.dordero.android.idriveonline.services.GetPlacesJobIntentService")));
    }
}
