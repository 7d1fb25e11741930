/*
 * Stand-in for the app's Google Play in-app billing helper (the IAB-helper classes around the Play Store billing
 * service), which is not in the tree. No store is reachable here: billing answers "unavailable" and nothing is
 * ever paid. Only the members the settings screen calls are declared.
 */
package com.dordero.android.idriveonline.billing;

import java.util.HashMap;
import java.util.Map;

/** The products the user owns. Nothing is ever paid here, so it stays empty. */
public class IDriveInvent {
	Map<String, IDriveProductPurchase> mPurchaseMap = new HashMap<String, IDriveProductPurchase>();

	/** Returns the purchase of the given product, or null when it is not owned. */
	public IDriveProductPurchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
