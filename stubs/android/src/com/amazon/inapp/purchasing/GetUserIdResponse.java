package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is ever paid. Only the members the app
 * calls are declared.
 */
public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;

	GetUserIdResponse(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	/** No store is reachable, so the user is never known. */
	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return GetUserIdRequestStatus.FAILED;
	}

	public String getUserId() {
		return null;
	}
}
