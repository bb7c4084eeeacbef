/*
 * Subclasses supply the URL and parameters, parse the reply in onResponse, and react in onSuccess
 * or onFailure. doInBackground turns every exception into an ApiException result, and
 * onPostExecute picks the branch by whether that result is null. Fields set in onResponse can be
 * read in onSuccess, which AsyncTask runs after the background work. Each instance can be executed
 * only once, as AsyncTask requires.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

/**
 * Posts getParameters() to getApiURL() in the background and hands the reply to onResponse; the
 * outcome comes back on the UI thread through onSuccess or onFailure.
 */
public abstract class BaseApiAsyncTask extends AsyncTask<Void, Void, ApiException> {
    /**
     * Subclasses use this for SDKUtils lookups; the callers shown pass an application context.
     */
    private final Context mContext;

    public BaseApiAsyncTask(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract List<Pair<String, String>> getParameters();

    protected abstract String getApiURL();

    /**
     * Runs on the background thread. An ApiException thrown here reaches onFailure as is.
     */
    protected abstract void onResponse(String responseString) throws Exception;

    protected abstract void onSuccess();

    protected abstract void onFailure(ApiException e);

    /**
     * Lowercase hex MD5 of the values joined without separator.
     */
    protected String toSIG(String... values) {
        // For example, toSIG("a","b") hashes "ab"; a null value is appended as "null".
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps bytes above 127 from printing as negative numbers, and %02x pads
                // each byte to two digits, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected ApiException doInBackground(Void... params) {
        try {
            // getParameters runs here on the background thread, so its timestamp is taken when the
            // request is built.
            onResponse(ApiUtils.post(getApiURL(), getParameters()));
        } catch (ApiException e) {
            return e;
        } catch (IOException e) {
            // Network failures map to EC_NETWORK_ERROR, and anything else, such as a JSONException
            // from parsing, maps to EC_CLIENT_EXCEPTION.
            return new ApiException(ApiException.EC_NETWORK_ERROR, e);
        } catch (Exception e) {
            return new ApiException(ApiException.EC_CLIENT_EXCEPTION, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiException e) {
        if (e == null) {
            onSuccess();
        } else {
            onFailure(e);
        }
    }
}
