/*
 * Maps each product id to its Purchase. addPurchase is package-private, so only this package fills
 * the map, and a second purchase with the same id replaces the first.
 */
package com.syrifen.lib.google.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases a user owns, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	@Override
	public String toString() {
		return "Inventory: " + mPurchaseMap.keySet();
	}
}
