// Stands in for the Tapjoy ad network's TapjoyConnect: it logs what it is told (tag "Tapjoy").
// getTapjoyConnectInstance() is null until requestTapjoyConnect has been called.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "Tapjoy";
	private static TapjoyConnect sInstance;

	private final String mAppId;

	private TapjoyConnect(String appId) {
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// Only logged: the secret key goes unused and Tapjoy's servers are never contacted, unlike
		// the real SDK.
		sInstance = new TapjoyConnect(appId);
		Log.i(TAG, "requestTapjoyConnect " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "actionComplete " + actionId + " app " + mAppId);
	}
}
