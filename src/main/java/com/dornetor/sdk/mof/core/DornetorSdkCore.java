/*
 * Opens the Tapjoy connection using the activity's application context; the class keeps no state.
 */
package com.dornetor.sdk.mof.core;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;

public class DornetorSdkCore {

	/**
	 * Connects the third-party services; DornetorSDK.CPA_LVComplete reports to the Tapjoy
	 * connection made here.
	 */
	public static void initThirdParty(Activity activity) {
		TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
	}
}
