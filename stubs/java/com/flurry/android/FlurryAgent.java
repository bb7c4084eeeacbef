// Stands in for the Flurry analytics agent: it logs what it is told (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		// Only logged: no session starts and nothing reaches Flurry's servers, as it does with the
		// real agent.
		Log.i(TAG, "onStartSession " + context.getClass().getName() + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getName());
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent " + eventId + " timed=" + timed);
	}
}
