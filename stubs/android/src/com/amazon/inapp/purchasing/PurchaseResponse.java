package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable, so a response carries no request, user or
 * receipt, i.e. nothing is paid. Only the members the app calls are declared.
 */
public class PurchaseResponse {

	public String getRequestId() {
		return null;
	}

	public String getUserId() {
		return null;
	}

	/** No purchase is ever made, so there is no receipt. */
	public Receipt getReceipt() {
		return null;
	}
}
