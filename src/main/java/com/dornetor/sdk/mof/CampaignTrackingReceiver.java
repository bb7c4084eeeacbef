/*
 * Listens for the Play Store install-referrer broadcast and stores the referrer string through
 * SDKUtils so later SDK code can read it.
 */
package com.dornetor.sdk.mof;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	private static final String TAG = CampaignTrackingReceiver.class.getSimpleName();

	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String CAMPAIGN_KEY = "referrer";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Other broadcasts reaching this receiver are ignored.
		if (INSTALL_ACTION.equals(intent.getAction())) {
			String campaign = intent.getStringExtra(CAMPAIGN_KEY);
			Log.d(TAG, "Referer: " + campaign);
			// A missing extra yields null, and nothing is saved then.
			if (campaign != null) {
				// save the referrer
				SDKUtils.saveReferer(ctx, campaign);
			}
		}
	}

}
