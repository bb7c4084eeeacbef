package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Facebook SDK's Session: a session for one app id that, opened for reading,
 * issues its own access token (the app id, a running count and a random part). Like the real SDK's
 * token cache, it keeps the token it issued for an app id in the app's preferences and gives the
 * same one when a session for that app id opens again, so one device is one user. As with the real
 * SDK, the status callback is posted to the main thread, never called from inside openForRead.
 * A session without an app id fails to log in.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private final Context mContext;
        private String mApplicationId;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mContext, mApplicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        /**
         * The fragment is ignored and no login screen is shown, where the Facebook SDK starts its
         * login activity from this fragment.
         */
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences mTokens;
    private final String mApplicationId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    private Session(Context context, String applicationId) {
        mTokens = context.getSharedPreferences("com.facebook.Session.tokens", Context.MODE_PRIVATE);
        mApplicationId = applicationId;
    }

    /**
     * Calling it again opens again, where the Facebook SDK throws UnsupportedOperationException on
     * a session already opening or open.
     */
    public void openForRead(OpenRequest openRequest) {
        final StatusCallback callback = openRequest.mCallback;
        // The callback never hears of OPENING here; the Facebook SDK reports OPENING to it as well
        // as the final state.
        mState = SessionState.OPENING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Exception exception = null;
                if (TextUtils.isEmpty(mApplicationId)) {
                    mState = SessionState.CLOSED_LOGIN_FAILED;
                    exception = new Exception("No Facebook application id");
                } else {
                    mAccessToken = mTokens.getString(mApplicationId, null);
                    if (mAccessToken == null) {
                        mAccessToken = mApplicationId + "." + COUNTER.incrementAndGet() + "."
                                + Long.toHexString(RANDOM.nextLong());
                        mTokens.edit().putString(mApplicationId, mAccessToken).commit();
                    }
                    mState = SessionState.OPENED;
                }
                if (callback != null) {
                    callback.call(Session.this, mState, exception);
                }
            }
        });
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
