package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK, which no public library repository serves. Nothing
 * here talks to a store: purchasing is unavailable and nothing is ever paid. Only the members the app
 * calls are declared.
 */
public class Item {

	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String sku;

	public Item(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return null;
	}

	public ItemType getItemType() {
		return null;
	}

	public String getPrice() {
		return null;
	}

	public String getDescription() {
		return null;
	}
}
