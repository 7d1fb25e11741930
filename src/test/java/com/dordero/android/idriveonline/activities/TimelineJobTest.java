package com.dordero.android.idriveonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import host.StartApp;

/** The photo timeline: photos that the stand-in holds show under the days they were taken. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobTest {

    private String user;

    @Before
    public void signedUp() throws Exception {
        user = AccountJobsTest.newUser();
        AccountJobsTest.signUpOnThisPhone(user);
    }

    /** Puts a photo taken at the given time into the Photos folder of the user's phone on the stand-in. */
    public static void photo(String user, String name, long taken) throws Exception {
        String q = "uid=" + URLEncoder.encode(user, "UTF-8") + "&pwd=" + AccountJobsTest.PASSWORD + "&p=" + URLEncoder.encode("/Photos/", "UTF-8")
                + "&file_name=" + URLEncoder.encode(name, "UTF-8")
                + "&device_id=" + org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", "") // this phone's
                + "&capture_time=" + URLEncoder.encode("{'ct':'" + taken + "'}", "UTF-8");
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://evs.local.example/evs/postFile?" + q).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(name.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            assertTrue(b.toString("UTF-8"), b.toString("UTF-8").contains("SUCCESS"));
        }
    }

    public static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    public static List<String> shown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return texts(list, new ArrayList<>());
    }

    @Test
    public void photosTakenOnTwoDaysShowUnderBothDays() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long first = day.parse("2024-03-05 12:00").getTime(), second = day.parse("2025-07-20 12:00").getTime();
        photo(user, "a.jpg", first);
        photo(user, "b.jpg", second);

        TimeLineViewActivity_new timeline = Robolectric.buildActivity(TimeLineViewActivity_new.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) timeline.findViewById(R.id.recyclerView);
        SimpleDateFormat header = new SimpleDateFormat("E, MMM dd yyyy");
        final String d1 = header.format(new java.util.Date(first)), d2 = header.format(new java.util.Date(second));
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> shown(list).contains(d1) && shown(list).contains(d2)));
    }

    @Test
    public void aPhotoTappedOpensInTheViewer() throws Exception {
        photo(user, "a.jpg", System.currentTimeMillis() - 3 * 86400000L);
        TimeLineViewActivity_new timeline = Robolectric.buildActivity(TimeLineViewActivity_new.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) timeline.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> list.getAdapter().getItemCount() == 2 && shown(list) != null && list.getChildCount() == 2));
        list.getChildAt(1).performClick();
        Intent open = shadowOf(timeline).getNextStartedActivity();
        assertEquals(TimeLineViewPagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/Photos/a.jpg", open.getStringExtra("path"));

        TimeLineViewPagerActivity viewer = Robolectric.buildActivity(TimeLineViewPagerActivity.class, open).setup().get();
        final androidx.viewpager.widget.ViewPager pages = (androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.viewPager);
        assertTrue(AccountJobsTest.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1));
    }

    /** The viewer deletes the photo on screen: the second one, swiped to, also after the trusted-device code screen; it leaves the screens at once. */
    @Test
    public void theViewerDeletesThePhotoOnScreen() throws Exception {
        long taken = System.currentTimeMillis() - 3 * 86400000L;
        photo(user, "a.jpg", taken);
        photo(user, "b.jpg", taken - 60000);
        StartApp phone = new StartApp().start();
        for (String step : new String[] {"drawer", "click Timeline", "row recyclerView 1", "swipe left", "click edit_delete"}) phone.step(step);
        for (int i = 0; i < 20 && !(phone.top() instanceof TrustedDeviceActivity); i++) phone.step("wait 1"); // the code is asked of the server first
        assertTrue(phone.screen(), phone.top() instanceof TrustedDeviceActivity);
        for (String step : new String[] {"code otp_edit_text", "click verify_button", "click button1"}) phone.step(step);
        Path photos = Paths.get("target/stubserver/data/files", URLEncoder.encode(user, "UTF-8"),
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("current_device", ""), "Photos"); // in the phone's folder
        for (int i = 0; i < 20 && !phone.screen().contains("id_pager_image_name: a.jpg"); i++) phone.step("wait 1");
        assertFalse(phone.screen(), Files.exists(photos.resolve("b.jpg")));
        assertTrue(Files.exists(photos.resolve("a.jpg")));
        assertTrue(phone.screen(), phone.screen().contains("id_count_pager: 1 of 1")); // the viewer and the list drop it at once
        phone.step("back");
        assertTrue(phone.screen(), phone.screen().contains("list recyclerView: 2 rows"));
    }

    /** A photo deleted in the viewer leaves My files' listing of its folder, which showed it before. */
    @Test
    public void aPhotoDeletedInTheViewerLeavesMyFiles() throws Exception {
        long taken = System.currentTimeMillis() - 3 * 86400000L;
        photo(user, "a.jpg", taken);
        photo(user, "b.jpg", taken - 60000);
        StartApp phone = new StartApp().start();
        for (String step : new String[] {"drawer", "click My files", "row mylistview 0", "row - Photos"}) phone.step(step);
        assertTrue(phone.screen(), phone.screen().contains("b.jpg |"));
        for (String step : new String[] {"back", "back", "back", "drawer", "click Timeline", "row recyclerView 1", "swipe left", "click edit_delete",
                "code otp_edit_text", "click verify_button", "click button1"}) phone.step(step);
        for (int i = 0; i < 20 && !phone.screen().contains("id_count_pager: 1 of 1"); i++) phone.step("wait 1");
        for (String step : new String[] {"back", "back", "drawer", "click My files", "row mylistview 0", "row - Photos"}) phone.step(step);
        assertTrue(phone.screen(), phone.screen().contains("a.jpg |") && !phone.screen().contains("b.jpg"));
    }

    /**
     * A phone photo taken at a place that the phone's geocoder knows, backed up with another taken elsewhere: the
     * timeline shows the place's name under its day, and search by that place finds it alone, its day naming that place alone.
     */
    @Test
    public void aPhotoWithAPlaceShowsItAndSearchByItFindsIt() throws Exception {
        StartApp phone = new StartApp().start();
        for (String step : new String[] {"phone place 48.8606,2.3376 Paris, Ile-de-France, France", "phone place 51.5007,-0.1246 London, England, United Kingdom", "phone photo b.jpg at 51.5007,-0.1246",
                "phone photo a.jpg at 48.8606,2.3376", "click dashboard_backup_now", "row recyclerView Photos", "click id_backup_button"}) phone.step(step);
        MediaBackupJobTest.awaitQueuedUploads(org.robolectric.RuntimeEnvironment.getApplication());
        for (String step : new String[] {"back", "drawer", "click Timeline", "menu action_search"}) phone.step(step);
        // the place is the phone geocoder's answer, which a background job looks up after the backup
        for (int i = 0; i < 20 && !phone.screen().contains("location_listview: 2 rows\n    [0] London\n    [1] Paris\n"); i++) phone.step("wait 1");
        assertTrue(phone.screen(), phone.screen().contains("| London, Paris\n") && phone.screen().contains("location_listview: 2 rows\n    [0] London\n    [1] Paris\n"));
        phone.step("row location_listview Paris");
        assertTrue(phone.screen(), phone.screen().contains("recyclerView: 2 rows\n    [0] Today | Paris\n"));
        phone.step("row recyclerView 1");
        assertTrue(phone.screen(), phone.screen().contains("id_count_pager: 1 of 1") && phone.screen().contains("id_pager_image_name: a.jpg"));
    }
}
