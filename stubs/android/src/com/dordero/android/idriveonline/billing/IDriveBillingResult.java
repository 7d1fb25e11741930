/*
 * Stand-in for the app's Google Play in-app billing helper (the IAB-helper classes around the Play Store billing
 * service), which is not in the tree. No store is reachable here: billing answers "unavailable" and nothing is
 * ever paid. Only the members the settings screen calls are declared.
 */
package com.dordero.android.idriveonline.billing;

/** Result of a billing operation: a response code (0 = OK) and a message. */
public class IDriveBillingResult {
	int mResponse;
	String mMessage;

	public IDriveBillingResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }

	public String getMessage() { return mMessage; }

	public boolean isSuccess() { return mResponse == IDriveBillingHelper.BILLING_RESPONSE_RESULT_OK; }

	public boolean isFailure() { return !isSuccess(); }

	public String toString() { return "IDriveBillingResult: " + getMessage(); }
}
