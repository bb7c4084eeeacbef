// Stands in for Google Play services' PlusClient. It connects with the account it was built for
// when that account is one of the device's Google accounts (AccountManager), else fails with
// INVALID_ACCOUNT. The profile it loads for "me" is that account's: display name = the part of the
// account name before '@', gender OTHER (the account carries none). Callbacks come posted to the
// main thread, never from inside the call.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlusClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final String mAccountName;
    private boolean mConnecting = false;
    private boolean mConnected = false;

    public interface OnPeopleLoadedListener {
        void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
    }

    public static class Builder {
        private final Context mContext;
        private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
        private String mAccountName;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        // Scopes and app activities only matter to the real service's consent screen.
        public Builder setScopes(String... scopes) {
            return this;
        }

        public Builder setVisibleActivities(String... activityTypes) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }

    private PlusClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
        mAccountName = builder.mAccountName;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (isAccountOnDevice()) {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                } else {
                    // Fails without a resolution, so the app has no screen to start; Google Play
                    // services reports SIGN_IN_REQUIRED with a consent screen as resolution when
                    // the user has yet to sign in to the app.
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.INVALID_ACCOUNT, null));
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getAccountName() {
        checkConnected();
        return mAccountName;
    }

    // The account is given to the builder, so there is no default account to forget.
    public void clearDefaultAccount() {
        checkConnected();
    }

    public void loadPeople(final OnPeopleLoadedListener listener, String... personIds) {
        checkConnected();
        final List<Person> people = new ArrayList<Person>();
        for (String id : personIds) {
            // The signed-in account's own profile is the only one this stand-in knows.
            if ("me".equals(id)) {
                people.add(new AccountPerson(mAccountName));
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null),
                        new PersonBuffer(people), null);
            }
        });
    }

    private boolean isAccountOnDevice() {
        for (Account account : AccountManager.get(mContext).getAccountsByType("com.google")) {
            // With no account name set, nothing matches and connect fails, where Google Play
            // services uses the default account instead.
            if (account.name.equals(mAccountName)) {
                return true;
            }
        }
        return false;
    }

    private void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    private static class AccountPerson implements Person {
        private final String mAccountName;

        AccountPerson(String accountName) {
            mAccountName = accountName;
        }

        @Override
        public String getDisplayName() {
            int at = mAccountName.indexOf('@');
            return at < 0 ? mAccountName : mAccountName.substring(0, at);
        }

        @Override
        public int getGender() {
            return Person.Gender.OTHER;
        }
    }
}
