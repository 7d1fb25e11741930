/*
 * Stand-in for the app's Google Play in-app billing helper (the IAB-helper classes around the Play Store billing
 * service), which is not in the tree. No store is reachable here: billing answers "unavailable" and nothing is
 * ever paid. Only the members the settings screen calls are declared.
 */
package com.dordero.android.idriveonline.billing;

/** One purchase of a product, as the store reports it. */
public class IDriveProductPurchase {
	String mSku;
	String mOriginalJson;
	String mDeveloperPayload;
	String mToken;
	int mPurchaseState;

	public IDriveProductPurchase(String sku, String originalJson, String developerPayload, String token, int purchaseState) {
		mSku = sku;
		mOriginalJson = originalJson;
		mDeveloperPayload = developerPayload;
		mToken = token;
		mPurchaseState = purchaseState;
	}

	public String getSku() { return mSku; }

	public String getOriginalJson() { return mOriginalJson; }

	public String getDeveloperPayload() { return mDeveloperPayload; }

	public String getToken() { return mToken; }

	public int getPurchaseState() { return mPurchaseState; }
}
