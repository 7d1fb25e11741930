package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The plan's renewal row: buying in the app ends unpaid and the plan stays as the stand-in holds it. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobTest {

    @Before
    public void signedUp() throws Exception {
        Application app = AccountJobsTest.signUpOnThisPhone(AccountJobsTest.newUser());
    }

    @Test
    public void buyingTheUpgradeInTheAppEndsUnpaidAndThePlanStays() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // a plan stored as ending in three days shows the renewal row when the screen is built
        String ends = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L));
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("accounttype", "YMOB").putString("enddate", ends).commit();
        SettingsActivity settings = SettingsJobTest.open();
        // the screen reads the plan again from the stand-in, which holds a free one
        assertTrue(AccountJobsTest.waitFor(() -> "F".equals(app.getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", ""))));
        ShadowToast.reset();

        // the row offers the upgrade of a free plan; its button starts the store's purchase
        SettingsJobTest.click(settings, "upgradePromotion");
        android.app.Dialog offer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        offer.findViewById(R.id.upgrade_amount).performClick();

        String unpaid = app.getString(R.string.IDRIVE_MESSAGE_BILLING_PURCHASE_ERROR);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> unpaid.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("F", app.getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", ""));
    }

    @Test
    public void thePlanRowShowsThePlanTheStandInHolds() {
        assertEquals("Free", SettingsJobTest.row(SettingsJobTest.open(), "plan").getSummary().toString());
    }

    @Test
    public void aFreePlanHasNoRenewalRow() {
        assertEquals("F", RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", ""));
        assertEquals(null, SettingsJobTest.row(SettingsJobTest.open(), "upgradePromotion"));
    }
}
