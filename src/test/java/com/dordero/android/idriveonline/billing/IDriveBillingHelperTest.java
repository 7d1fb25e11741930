package com.dordero.android.idriveonline.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * An in-app purchase ends unpaid: billing is unavailable, the inventory holds no purchase of the plan's
 * product, and a purchase flow finishes with a failure and no purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IDriveBillingHelperTest {

	@Test
	public void aPurchaseEndsUnpaid() {
		IDriveBillingHelper helper = new IDriveBillingHelper(RuntimeEnvironment.getApplication(), "key");
		final IDriveBillingResult[] setup = new IDriveBillingResult[1];
		helper.startSetup(new IDriveBillingHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IDriveBillingResult result) {
				setup[0] = result;
			}
		});
		assertTrue(setup[0].isFailure());

		final IDriveInvent[] inventory = new IDriveInvent[1];
		helper.queryInventoryAsync(new IDriveBillingHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IDriveBillingResult result, IDriveInvent inv) {
				inventory[0] = inv;
			}
		});
		ShadowLooper.idleMainLooper();
		assertNull(inventory[0].getPurchase("idriveunltd"));

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		final IDriveBillingResult[] bought = new IDriveBillingResult[1];
		final IDriveProductPurchase[] purchase = { new IDriveProductPurchase("x", "{}", "", "t", 0) };
		helper.launchPurchaseFlow(activity, "mob91", 10001, new IDriveBillingHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IDriveBillingResult result, IDriveProductPurchase p) {
				bought[0] = result;
				purchase[0] = p;
			}
		}, "payload");
		assertFalse(bought[0].isSuccess());
		assertEquals(IDriveBillingHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, bought[0].getResponse());
		assertNull(purchase[0]);
	}
}
