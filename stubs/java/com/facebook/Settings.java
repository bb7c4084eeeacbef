package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's Settings: publishing an app install only logs the app id it was
 * given; nothing is sent anywhere.
 */
public final class Settings {
    private static final String TAG = "Facebook";

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i(TAG, "publishInstallAsync " + applicationId);
    }
}
