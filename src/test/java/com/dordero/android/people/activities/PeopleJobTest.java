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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** People: the faces that the stand-in's table holds show on the People screen, with their names. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobTest {

    private String user;

    @Before
    public void signedUp() throws Exception {
        user = AccountJobsTest.newUser();
        AccountJobsTest.signUpOnThisPhone(user);
    }

    /** A face in the stand-in's table (it detects none), with the name given. */
    static void face(String user, String face, String name) throws Exception {
        String q = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + AccountJobsTest.PASSWORD
                + "&facename=" + URLEncoder.encode(face, "UTF-8") + "&tag_name=" + URLEncoder.encode(name, "UTF-8");
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://face.local.example/face/v1/tag_api").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(q.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            assertTrue(b.toString("UTF-8"), b.toString("UTF-8").contains("Success"));
        }
    }

    /** Whether the stand-in's table holds the face under that name (its face list, as the app reads it). */
    static boolean named(String user, String face, String name) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://face.local.example/face/v1/thumbnail_api").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + AccountJobsTest.PASSWORD).getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                String json = new String(in.readAllBytes(), "UTF-8");
                return json.contains("\"path\":\"" + face + "\",\"tag\":\"" + name + "\"");
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void thePeopleScreenShowsTheStandInsFaces() throws Exception {
        face(user, "face1.jpg", "Ann");
        face(user, "face2.jpg", "Bob");
        FaceActivity people = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView grid = (RecyclerView) people.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> TimelineJobTest.shown(grid).containsAll(List.of("Ann", "Bob"))));
    }

    @Test
    public void aFaceNamedShowsItsNameAfterARefresh() throws Exception {
        face(user, "face1.jpg", "");
        FaceActivity people = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView grid = (RecyclerView) people.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> grid.getAdapter().getItemCount() > 0 && TimelineJobTest.shown(grid) != null && grid.getChildCount() > 0));
        Intent details = null;
        for (int i = 0; i < grid.getChildCount() && details == null; i++) {
            grid.getChildAt(i).performClick();
            details = shadowOf(people).getNextStartedActivity();
        }
        assertNotNull(details);
        assertEquals(FaceDetailsActivity.class.getName(), details.getComponent().getClassName());

        FaceDetailsActivity face = Robolectric.buildActivity(FaceDetailsActivity.class, details).setup().get();
        android.widget.EditText name = (android.widget.EditText) face.findViewById(R.id.id_tag_name);
        name.setText("Carol");
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        // once the stand-in has taken the name, the People screen opened again shows it
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> named(user, "face1.jpg", "Carol")));
        // the screen hears the server's answer: "Renaming…" closes and the new name is confirmed
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> face.getString(R.string.tag_rename_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertNull(((androidx.fragment.app.DialogFragment) face.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog());
        FaceActivity again = Robolectric.buildActivity(FaceActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) again.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> TimelineJobTest.shown(list).contains("Carol")));
    }
}
