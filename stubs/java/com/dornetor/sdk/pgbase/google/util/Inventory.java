// Stands in for Google Play in-app billing's Inventory: the purchases owned and not yet consumed.
package com.dornetor.sdk.pgbase.google.util;

import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		// Returns the very list it was built with, where the billing sample's Inventory returns a
		// new list of its purchases.
		return mPurchases;
	}
}
