package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is ever paid. Only the members the app
 * calls are declared.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final String requestId;

	ItemDataResponse(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return ItemDataRequestStatus.FAILED;
	}

	public Set<String> getUnavailableSkus() {
		return Collections.emptySet();
	}

	public Map<String, Item> getItemData() {
		return Collections.emptyMap();
	}
}
