// Stands in for Google Play in-app billing (the IabHelper that wraps the store's billing service).
// Setup succeeds and the inventory holds only this helper's purchases not yet consumed (none at
// first). A purchase flow starts the store's screen for a result; its answer, through
// handleActivityResult, is unpaid unless a test has called setApprovePurchases(true).
// Setup, inventory and consume answer later on the main thread; the purchase listener is called
// from handleActivityResult before it returns.
package com.dornetor.sdk.pgbase.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final int RESULT_UNPAID = -1005;
	private static final int PURCHASE_STATE_PURCHASED = 0;

	private static boolean sApprovePurchases = false;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<Purchase> mOwned = new ArrayList<Purchase>();

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private String mPackageName;
	private String mSku;
	private String mPayload;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// The key only serves to check the real store's signatures, which this stand-in has none of.
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	// Called by a test alone: whether the store's answer to a purchase flow is paid.
	public static void setApprovePurchases(boolean approve) {
		sApprovePurchases = approve;
	}

	/**
	 * No setup check anywhere in this stub: its methods work whether or not startSetup has run or
	 * answered, while the library's IabHelper throws IllegalStateException when called before
	 * setup finishes.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(new ArrayList<Purchase>(mOwned));
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned = mOwned.remove(purchase);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result = owned
						? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned.");
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * The library starts the store's buy intent through startIntentSenderForResult and throws
	 * while another async operation runs; this stub starts a plain intent and tracks no running
	 * operation.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPackageName = act.getPackageName();
		mSku = sku;
		mPayload = extraData;

		Intent intent = new Intent("com.android.vending.billing.PURCHASE");
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (sApprovePurchases) {
			Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), mPackageName, mSku,
					System.currentTimeMillis(), PURCHASE_STATE_PURCHASED, mPayload,
					UUID.randomUUID().toString());
			mOwned.add(purchase);
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESULT_UNPAID, "Purchase not paid."), null);
		}
		return true;
	}
}
