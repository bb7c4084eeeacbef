// Stands in for Google Play services' ConnectionResult: the outcome of connecting a client, with
// the screen that can resolve a failure when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int INVALID_ACCOUNT = 5;

    private final int mStatusCode;
    private final PendingIntent mPendingIntent;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        mStatusCode = statusCode;
        mPendingIntent = pendingIntent;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    public boolean hasResolution() {
        return mStatusCode != SUCCESS && mPendingIntent != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mPendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
