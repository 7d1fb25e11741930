package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable, so a response carries no request, user or
 * receipt, i.e. nothing is paid. Only the members the app calls are declared.
 */
public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String requestId;

	PurchaseResponse(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	/** Purchasing is unavailable, so every purchase request fails. */
	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return PurchaseRequestStatus.FAILED;
	}

	public String getUserId() {
		return null;
	}

	/** No purchase is ever made, so there is no receipt. */
	public Receipt getReceipt() {
		return null;
	}
}
