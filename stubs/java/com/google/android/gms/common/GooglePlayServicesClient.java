// Stands in for Google Play services' GooglePlayServicesClient: the callbacks of a client's
// connection, which come posted to the main thread.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
