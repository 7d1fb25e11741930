package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is paid, so a receipt names no product
 * and no purchase token. Only the members the app calls are declared.
 */
public class Receipt {

	public String getSku() {
		return null;
	}

	public Item.ItemType getItemType() {
		return null;
	}

	public String getPurchaseToken() {
		return null;
	}
}
