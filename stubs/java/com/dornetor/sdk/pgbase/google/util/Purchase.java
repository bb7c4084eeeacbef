// Stands in for Google Play in-app billing's Purchase: one purchase as the store reports it.
package com.dornetor.sdk.pgbase.google.util;

public class Purchase {
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;

	/**
	 * Takes each field as given, where the billing sample's Purchase parses them out of the
	 * store's purchase JSON and also keeps its signature.
	 */
	Purchase(String orderId, String packageName, String sku, long purchaseTime,
			int purchaseState, String developerPayload, String token) {
		mOrderId = orderId;
		mPackageName = packageName;
		mSku = sku;
		mPurchaseTime = purchaseTime;
		mPurchaseState = purchaseState;
		mDeveloperPayload = developerPayload;
		mToken = token;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}
}
