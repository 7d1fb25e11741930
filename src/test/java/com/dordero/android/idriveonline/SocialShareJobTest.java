package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.StartApp;

/** A folder's link tweeted and posted on the wall, and the follow on Twitter that earns free space, as the user does them
 *  on the phone (the host's steps): each goes through the service's sign-in or dialog to its stand-in, which records it. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareJobTest {

    private static StartApp signedUp(String... steps) throws Exception {
        host.StandInServer.start();
        StartApp phone = new StartApp().start();
        AccountJobsTest.signUpWithSteps(phone, AccountJobsTest.newUser());
        for (String step : new String[] {"close", "launch", "drawer"}) phone.step(step);
        for (String step : steps) phone.step(step);
        return phone;
    }

    private static String lastRecord(String call) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/stubserver/data/log", call + ".log"));
        return lines.get(lines.size() - 1);
    }

    private static final String[] SHARE_PHOTOS = {"click My files", "row mylistview 0", "long mylistview Photos", "menu id_share"};

    @Test
    public void aTweetedLinkReachesTwitter() throws Exception {
        StartApp phone = signedUp(SHARE_PHOTOS);
        phone.step("row - Tweet");
        String link = phone.screen().replaceAll("(?s).*?(https://\\S+\\?k=\\w+).*", "$1");
        phone.step("click button1");
        AccountJobsTest.waitFor(() -> "Tweet sent.".equals(ShadowToast.getTextOfLatestToast())); // once the tweet's call answers
        assertEquals("Tweet sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(lastRecord("update.json"), lastRecord("update.json").endsWith("{\"status\":[\"" + link + "\"]}"));
    }

    @Test
    public void aLinkPostedOnTheWallReachesFacebook() throws Exception {
        StartApp phone = signedUp(SHARE_PHOTOS);
        Path feed = Paths.get("target/stubserver/data/log/feed.log");
        long before = Files.exists(feed) ? Files.readAllLines(feed).size() : 0;
        phone.step("row - Post on wall");
        AccountJobsTest.waitFor(() -> "Posted.".equals(ShadowToast.getTextOfLatestToast())); // once the post's call answers
        assertEquals("Posted.", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, Files.readAllLines(feed).size());
        assertTrue(lastRecord("feed"), lastRecord("feed").matches(".*\"link\":\\[\"https://\\S+\\?k=\\w+\"\\].*"));
        assertEquals(FileListActivity.class, phone.top().getClass());
    }

    @Test
    public void followingOnTwitterEarnsTheOffer() throws Exception {
        StartApp phone = signedUp("click Settings", "click Earn free space", "click Follow on Twitter");
        for (int i = 0; i < 20 && !phone.screen().contains("[1] Earned | Follow on Twitter"); i++) phone.step("wait 1"); // once the follow answers
        assertTrue(phone.screen(), phone.screen().contains("[1] Earned | Follow on Twitter"));
        assertTrue(lastRecord("create.json"), lastRecord("create.json").contains("\"screen_name\"") && lastRecord("create.json").endsWith("\"follow\":[\"true\"]}"));
    }
}
