package com.dordero.android.people.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import app.adapters2.PeopleAdapter;
import com.dordero.android.idriveonline.activities.TimelineJobTest;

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

import javax.net.ssl.HttpsURLConnection;

/** People: the faces that the stand-in finds in uploaded photos show on the People screen, with their names. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobTest {

    private String user;

    @Before
    public void signedUp() throws Exception {
        user = AccountJobsTest.newUser();
        AccountJobsTest.signUpOnThisPhone(user);
    }

    /** A photo of one colour, backed up to the user's Photos folder; the stand-in's face finder gives it a face. */
    static void photo(String user, String name, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpg);
        ShareJobSupport.upload(user, "/Photos/", name, jpg.toByteArray());
    }

    /** Whether the stand-in holds a face under that name (its face list, as the app reads it). */
    static boolean named(String user, String name) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://face.local.example/face/v1/thumbnail_api").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + AccountJobsTest.PASSWORD).getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8").contains("\"tag\":\"" + name + "\"");
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void thePeopleScreenShowsAFaceForEachLookOfTheUploadedPhotos() throws Exception {
        photo(user, "red.jpg", 0xdd2222);
        photo(user, "blue.jpg", 0x2222dd);
        photo(user, "red-again.jpg", 0xdd2222);
        FaceActivity people = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView grid = (RecyclerView) people.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> grid.getAdapter() != null
                && ((PeopleAdapter) grid.getAdapter()).getCursor() != null && ((PeopleAdapter) grid.getAdapter()).getCursor().getCount() == 2));
        // pull to refresh: "Loading…" shows, then the same faces are listed again
        people.onRefresh();
        final android.view.View loading = people.findViewById(R.id.loading_text);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> loading.getVisibility() == android.view.View.VISIBLE));
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> loading.getVisibility() != android.view.View.VISIBLE
                && ((PeopleAdapter) grid.getAdapter()).getCursor() != null && ((PeopleAdapter) grid.getAdapter()).getCursor().getCount() == 2));
    }

    @Test
    public void aPasswordChangedElsewhereSignsOutFromPeople() throws Exception {
        photo(user, "red.jpg", 0xdd2222);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "changed-elsewhere").commit();
        org.robolectric.shadows.ShadowToast.reset();
        Robolectric.buildActivity(FaceActivity.class, new Intent()).setup();
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> app.getString(R.string.ERROR_PASSWORD_CHANGE)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }

    /** Uploads a photo with a face, opens People and taps a face: returns the screen it started. */
    private Intent aFaceTapped() throws Exception {
        photo(user, "red.jpg", 0xdd2222);
        FaceActivity people = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView grid = (RecyclerView) people.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> grid.getAdapter().getItemCount() > 0 && TimelineJobTest.shown(grid) != null && grid.getChildCount() > 0));
        Intent details = null;
        for (int i = 0; i < grid.getChildCount() && details == null; i++) {
            grid.getChildAt(i).performClick();
            details = shadowOf(people).getNextStartedActivity();
        }
        return details;
    }

    @Test
    public void aFaceNamedShowsItsNameAfterARefresh() throws Exception {
        Intent details = aFaceTapped();
        assertNotNull(details);
        assertEquals(FaceDetailsActivity.class.getName(), details.getComponent().getClassName());

        FaceDetailsActivity face = Robolectric.buildActivity(FaceDetailsActivity.class, details).setup().get();
        android.widget.EditText name = (android.widget.EditText) face.findViewById(R.id.id_tag_name);
        name.setText("Carol");
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        // once the stand-in has taken the name, the People screen opened again shows it
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> named(user, "Carol")));
        // the screen hears the server's answer: "Renaming…" closes and the new name is confirmed
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> java.util.Arrays.asList(face.getString(R.string.tag_name_success),
                face.getString(R.string.tag_rename_success)).contains(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertNull(((androidx.fragment.app.DialogFragment) face.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog());
        FaceActivity again = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) again.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> TimelineJobTest.shown(list).contains("Carol")));
    }

    @Test
    public void aPasswordChangedElsewhereSignsOutFromAFacesPhotos() throws Exception {
        Intent details = aFaceTapped();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "changed-elsewhere").commit();
        org.robolectric.shadows.ShadowToast.reset();
        Robolectric.buildActivity(FaceDetailsActivity.class, details).setup();
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> app.getString(R.string.ERROR_PASSWORD_CHANGE)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }

    @Test
    public void aPasswordChangedElsewhereSignsOutOnRemovingAFacesPhoto() throws Exception {
        Robolectric.buildActivity(FaceDetailsActivity.class, aFaceTapped()).setup();
        FaceViewPagerActivity pager = Robolectric.buildActivity(FaceViewPagerActivity.class, new Intent()).setup().get();
        final android.widget.TextView count = (android.widget.TextView) pager.findViewById(R.id.id_count_pager);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> count.getText().toString().startsWith("1/")));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "changed-elsewhere").commit();
        pager.findViewById(R.id.edit_delete).performClick();
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.ERROR_PASSWORD_CHANGE))));
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }

    @Test
    public void aFacesPhotosSearchedWithoutAConnectionSaySo() throws Exception {
        Intent details = aFaceTapped();
        java.net.ProxySelector direct = AccountJobsTest.unreachable();
        try {
            FaceDetailsActivity face = Robolectric.buildActivity(FaceDetailsActivity.class, details).setup().get();
            android.widget.TextView loading = (android.widget.TextView) face.findViewById(R.id.loading_text);
            assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> face.getString(R.string.NO_INTERNET_CONNECTION)
                    .equals(loading.getText().toString())));
        } finally {
            java.net.ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void aFaceOpenedWithoutATagNameTakesTheNameTyped() throws Exception {
        Intent details = aFaceTapped();
        details.removeExtra("tagname");
        FaceDetailsActivity face = Robolectric.buildActivity(FaceDetailsActivity.class, details).setup().get();
        android.widget.EditText name = (android.widget.EditText) face.findViewById(R.id.id_tag_name);
        name.setText("Dave");
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> face.getString(R.string.tag_name_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(named(user, "Dave"));
    }
}
