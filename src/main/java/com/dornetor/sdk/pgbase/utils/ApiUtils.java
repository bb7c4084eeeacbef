/*
 * Sends form-encoded POST requests and returns the reply body as text. callApi adds the API base
 * from SDKUtils, while post takes a full URL and is the method BaseApiAsyncTask calls. Both block
 * the calling thread, so they must run off the UI thread. One static flag, set by setDebugMode,
 * controls logging of each request body and reply. LogUtils.d also needs LogUtils.init(true)
 * before it writes anything.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class ApiUtils {
    private static final String TAG = ApiUtils.class.getSimpleName();
    private static boolean sDebugMode = false;

    /**
     * In debug mode every request and reply is written to the debug log.
     */
    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /**
     * Posts params to the API URL followed by api (e.g. "vc/mof.do") on the calling thread and
     * returns the reply body.
     */
    public static String callApi(Context context, String api, List<Pair<String, String>> params)
            throws IOException, ApiException {
        return post(SDKUtils.getApiURL(context) + api, params);
    }

    /**
     * HTTP POST of params, form-encoded in UTF-8 (a null value is sent empty). A reply other than
     * 200 throws ApiException EC_RESP_UNKNOWN_STATUS; a connection failure throws IOException.
     */
    static String post(String apiUrl, List<Pair<String, String>> params)
            throws IOException, ApiException {
        StringBuilder body = new StringBuilder();
        for (Pair<String, String> param : params) {
            // An & goes before every pair but the first; for example, [(a,"1"),(b,null)] gives
            // "a=1&b=".
            if (body.length() > 0) {
                body.append('&');
            }
            // URLEncoder turns a space into + and reserved characters into %XX, as form encoding
            // expects.
            body.append(URLEncoder.encode(param.first, "UTF-8")).append('=');
            if (param.second != null) {
                body.append(URLEncoder.encode(param.second, "UTF-8"));
            }
        }
        if (sDebugMode) {
            // Logged before the connection opens, so requests that fail still appear in the log.
            LogUtils.d(TAG, "POST %s %s", apiUrl, body);
        }

        HttpURLConnection con = (HttpURLConnection) new URL(apiUrl).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = con.getOutputStream();
            try {
                // The whole body is written and the stream closed before getResponseCode, which
                // sends the request and waits for the reply.
                os.write(body.toString().getBytes("UTF-8"));
            } finally {
                IOUtils.closeQuietly(os);
            }

            int status = con.getResponseCode();
            // Any status other than 200, such as 201 or 500, becomes an ApiException with empty
            // text, and the reply body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(ApiException.EC_RESP_UNKNOWN_STATUS, "");
            }
            InputStream is = con.getInputStream();
            try {
                String response = IOUtils.toString(is, "UTF-8");
                if (sDebugMode) {
                    LogUtils.d(TAG, "Response %s", response);
                }
                return response;
            } finally {
                IOUtils.closeQuietly(is);
            }
        } finally {
            // disconnect runs on every path, including the exceptions above.
            con.disconnect();
        }
    }
}
