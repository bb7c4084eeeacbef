package com.dornetor.sdk.pgbase.utils;

import android.text.TextUtils;

/**
 * Pairs one of the EC_ codes with either a display text or a cause; the cause constructor leaves
 * the text empty.
 */
public class ApiException extends Exception {
    /**
     * Exception code: client side exception
     */
    public static final int EC_CLIENT_EXCEPTION = 100;

    /**
     * Exception code: response unknown status
     */
    public static final int EC_RESP_UNKNOWN_STATUS = 200;

    /**
     * Exception code: network error
     */
    public static final int EC_NETWORK_ERROR = 300;

    private final int mErrorCode;
    private String mErrorText = "";

    public ApiException(int errorCode, String errorText) {
        mErrorCode = errorCode;
        mErrorText = errorText;
    }

    public ApiException(int errorCode, Throwable e) {
        super(e);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorText() {
        // A non-empty stored text always wins. Otherwise a known code picks its default message,
        // and any other code returns the stored text as is, which may be empty or null.
        if (TextUtils.isEmpty(mErrorText)) {
            if (mErrorCode == EC_CLIENT_EXCEPTION) {
                return "發生未知錯誤, 請稍後再試或聯絡客服";
            } else if (mErrorCode == EC_RESP_UNKNOWN_STATUS) {
                return "伺服器維護中, 請稍後再試";
            } else if (mErrorCode == EC_NETWORK_ERROR) {
                return "網路發生錯誤, 請確認網路連線正常後再重試";
            }
        }
        return mErrorText;
    }

    @Override
    public String toString() {
        // Order: own text first, then the cause's stack trace, then the default Exception form.
        if (TextUtils.isEmpty(mErrorText)) {
            if (getCause() != null) {
                return LogUtils.getStackTrace(getCause());
            } else {
                return super.toString();
            }
        } else {
            return mErrorText;
        }
    }
}
