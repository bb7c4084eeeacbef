// Stands in for Google Play services' GoogleAuthUtil: tokens of the device's Google accounts are
// the AccountManager's, so a token is invalidated there.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
