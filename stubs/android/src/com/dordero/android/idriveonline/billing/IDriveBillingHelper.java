/*
 * Stand-in for the app's Google Play in-app billing helper (the IAB-helper classes around the Play Store billing
 * service), which is not in the tree. No store is reachable here: billing answers "unavailable" and nothing is
 * ever paid. Only the members the settings screen calls are declared.
 */
package com.dordero.android.idriveonline.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** Sets up billing, queries the owned products, buys and consumes. Billing is never available here. */
public class IDriveBillingHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IDriveBillingResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IDriveBillingResult result, IDriveInvent inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IDriveBillingResult result, IDriveProductPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IDriveProductPurchase purchase, IDriveBillingResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDisposed = false;
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public IDriveBillingHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	private static IDriveBillingResult unavailable() {
		return new IDriveBillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device.");
	}

	/** No billing service is reachable, so setup finishes at once with a failure. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null && !mDisposed) {
			listener.onIabSetupFinished(unavailable());
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null && !mDisposed) {
					listener.onQueryInventoryFinished(unavailable(), new IDriveInvent());
				}
			}
		});
	}

	/** A purchase always fails: nothing is ever paid. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null && !mDisposed) {
			listener.onIabPurchaseFinished(unavailable(), null);
		}
	}

	public void consumeAsync(final IDriveProductPurchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null && !mDisposed) {
					listener.onConsumeFinished(purchase, unavailable());
				}
			}
		});
	}

	/** No purchase flow is ever started, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}
}
