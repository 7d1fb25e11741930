package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is ever paid. Only the members the app
 * calls are declared.
 */
public final class PurchasingManager {

	private static final AtomicInteger nextRequest = new AtomicInteger();
	private static volatile BasePurchasingObserver observer;

	private PurchasingManager() {
	}

	/** Registers the observer; it learns that the SDK runs without a store (sandbox). */
	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(() -> purchasingObserver.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		String id = requestId();
		post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(id)));
		return id;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String id = requestId();
		post(() -> observer.onItemDataResponse(new ItemDataResponse(id)));
		return id;
	}

	/** A purchase always fails: nothing is ever paid. */
	public static String initiatePurchaseRequest(String sku) {
		String id = requestId();
		post(() -> observer.onPurchaseResponse(new PurchaseResponse(id)));
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String id = requestId();
		post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id)));
		return id;
	}

	private static String requestId() {
		return String.valueOf(nextRequest.incrementAndGet());
	}

	private static void post(Runnable callback) {
		if (observer == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (observer != null) {
				callback.run();
			}
		});
	}
}
