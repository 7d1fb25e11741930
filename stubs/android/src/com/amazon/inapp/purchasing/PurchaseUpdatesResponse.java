package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is ever paid. Only the members the app
 * calls are declared.
 */
public class PurchaseUpdatesResponse {

	private final String requestId;

	PurchaseUpdatesResponse(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return null;
	}

	public Offset getOffset() {
		return Offset.BEGINNING;
	}
}
