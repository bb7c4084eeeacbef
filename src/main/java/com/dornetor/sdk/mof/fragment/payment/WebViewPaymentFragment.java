/*
 * Shows a server-provided payment page in a WebView and turns what the page reports into SDK
 * results. onCreateView starts two background API calls: one fetches the payment currency and rate
 * and saves them through SDKUtils, the other asks for the payment URL, which onSuccess then loads
 * into the WebView. A delayed handler message shows a timeout alert unless a page has finished
 * loading by then. The page calls back through a JavaScript bridge named ANDROID, which can hand
 * off to GooglePaymentFragment, close the activity, or show a result parsed from markers in the
 * page HTML.
 */
package com.dornetor.sdk.mof.fragment.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.PaymentAccessResultVO;
import com.dornetor.sdk.pgbase.data.PaymentRateCurrencyVO;
import com.dornetor.sdk.pgbase.data.WebResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewPaymentFragment extends BasePaymentFragment implements View.OnClickListener {

    private static final String TAG = WebViewPaymentFragment.class.getSimpleName();

    /**
     * Stored as the alert button's tag; showAlert compares the tag by reference against
     * BUTTON_TAG_FAILURE, so callers must pass these constants rather than equal strings.
     */
    private static final String BUTTON_TAG_SUCCESS = "Success";
    private static final String BUTTON_TAG_FAILURE = "Failure";

    /**
     * Set by AccessPaymentURLTask.onResponse, and read by its onSuccess to load the page.
     */
    private String mUrl;
    private WebView mWebView;
    private View mProgressLayout;

    private View mAlertLayout;
    private TextView mAlert;
    private Button mAlertButton;

    /**
     * Created with the fragment, so it is bound to the looper of the constructing thread and
     * delivers the timeout message there.
     */
    private final Handler mHandler = new MyHandler();

    private static int MSG_FAILED = -1;
    private static int MSG_DELAY = 20000; // 20 seconds to show err_msg
    /**
     * Static, so it is shared by every instance; onPageFinished sets it and onDestroy clears it,
     * so the next fragment starts out waiting for a load again.
     */
    private static boolean PAGE_LOADING_SUCCESS = false;

    /**
     * Set true by the bridge's setPurchaseInfo; nothing in this class resets it.
     */
    public static boolean IS_PAYMENT_CLICKED = false;
    /**
     * Wall-clock milliseconds taken right after loadUrl is called, not when the page has loaded.
     */
    public static long TIME_OF_OPEN_PAYMENT = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A retained fragment keeps its fields across activity recreation, but onCreateView still
        // runs again for the new view, restarting both tasks and the timeout.
        setRetainInstance(true);

        // size the container to the full display
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // For a 1080x1920 display, the container gets fixed 1080x1920 pixel FrameLayout params,
        // replacing whatever params it had.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        container.setLayoutParams(params);

        /* inflate layout */
        View view = inflater.inflate(R.layout.dornetor_payment_new_webview, container, false);

        /* get payment's rate and currency */
        PaymentRateTask ratetask = new PaymentRateTask(getActivity());
        // Runs independently of the URL task; this fragment never reads its result.
        ratetask.execute();

        /* WebView */
        mWebView = (WebView) view.findViewById(R.id.dornetor_payment_new_webview);
        initWebView(mWebView);
        // Kept hidden until onPageFinished reveals it through showWebView.
        mWebView.setVisibility(View.INVISIBLE);
        AccessPaymentURLTask task = new AccessPaymentURLTask(getActivity());
        task.execute();

        /* Progress */
        mProgressLayout = view.findViewById(R.id.dornetor_payment_new_webview_progress_layout);
        mProgressLayout.setVisibility(View.INVISIBLE);

        /* Alert */
        mAlertLayout = view.findViewById(R.id.dornetor_payment_new_webview_alert_layout);
        mAlert = (TextView) view.findViewById(R.id.dornetor_payment_new_webview_alert);
        mAlertButton = (Button) view.findViewById(R.id.dornetor_payment_new_webview_btn);
        mAlertButton.setOnClickListener(this);
        mAlertLayout.setVisibility(View.GONE);

        showProgress();

        // Posted once per onCreateView and never removed; when it fires after a page has loaded,
        // the flag check makes it do nothing.
        mHandler.sendEmptyMessageDelayed(MSG_FAILED, MSG_DELAY);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PAGE_LOADING_SUCCESS = false; // reset page loading
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FAILED) {
                // The flag is read when the message is delivered, so any page finishing within the
                // 20000 ms delay suppresses the alert.
                if (!PAGE_LOADING_SUCCESS) {
                    showAlert("讀取超時 確定網路連線正常並重新操作", "退出", BUTTON_TAG_FAILURE);
                }

            }
        }
    }

    /**
     * Fetches the payment page URL: parameters and URL go to BaseApiAsyncTask, onResponse parses
     * the reply, and a server-side failure is reported by throwing ApiException rather than by
     * returning.
     */
    private class AccessPaymentURLTask extends BaseApiAsyncTask {

        public AccessPaymentURLTask(Context context) {
            super(context);
        }

        @Override
        protected List<Pair<String, String>> getParameters() {

            String client = "pgmobile";
            String gameCode = SDKUtils.getGameCode(getContext());
            String gsId = SDKUtils.getGsId(getContext());
            String internalId = SDKUtils.getInternalID(getContext());
            String extraInfo = SDKUtils.getExtraInfo(getContext());

            // Used only as input to the signature; the key itself is not added to the request
            // parameters.
            String key = ConvertUtils.doReverse("494745524844484693448690394082843980303628763475");

            // The signature covers the five values plus the key in this argument order, so
            // reordering or changing any value changes sig.
            String sig = toSIG(client, gameCode, gsId, internalId, extraInfo, key);

            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            pairs.add(Pair.create("client", client));
            pairs.add(Pair.create("gameCode", gameCode));
            pairs.add(Pair.create("gameServerCode2", gsId));
            pairs.add(Pair.create("internalId", internalId));
            pairs.add(Pair.create("extraInfo", extraInfo));
            pairs.add(Pair.create("sig", sig));
            return pairs;
        }

        @Override
        protected String getApiURL() {
            // Appends "ep/mof.do" directly to the base URL, so the base must already end with a
            // path separator.
            return SDKUtils.getApiURL(getContext()) + "ep/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            PaymentAccessResultVO result = PaymentAccessResultVO.fromJson_2(responseString);
            if (result.isSuccess()) {
                mUrl = result.getUrl();
            } else {
                throw new ApiException(result.getCode(), result.getMessage());
            }
        }

        @Override
        protected void onSuccess() {
            // loadUrl returns before the page loads; onPageFinished later swaps the progress view
            // for the WebView.
            mWebView.loadUrl(mUrl);
            TIME_OF_OPEN_PAYMENT = System.currentTimeMillis();
        }

        @Override
        protected void onFailure(ApiException e) {
            // Closes the whole SDK activity; the pending timeout message is not removed.
            Toast.makeText(getContext(), "儲值頁面開啟失敗", Toast.LENGTH_SHORT).show();
            ((DornetorSdkActivity) getActivity()).finish();
        }
    }

    /**
     * Each of the three view helpers sets all three views, so exactly one of WebView, progress and
     * alert is visible afterwards.
     */
    private void showProgress() {
        mWebView.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mAlertLayout.setVisibility(View.GONE);
    }

    private void showWebView() {
        mWebView.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.GONE);
    }

    /**
     * A failure tag replaces the button listener with one that finishes the activity, and that
     * listener stays for any later alert; for other tags the listener set in onCreateView stays.
     */
    private void showAlert(String alert, String buttonText, String tag) {
        mWebView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.VISIBLE);
        mAlert.setText(alert);
        mAlertButton.setText(buttonText);
        mAlertButton.setTag(tag);
        if (tag == BUTTON_TAG_FAILURE) {
            mAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DornetorSdkActivity) getActivity()).finish();
                }
            });
        }
    }

    private WebView initWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Exposes HtmlOutJavaScriptInterface to page scripts as the global ANDROID object.
        webView.addJavascriptInterface(new HtmlOutJavaScriptInterface(), "ANDROID");

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // With popups and multiple windows off, links that target a new window stay in this
        // WebView.
        webView.getSettings().setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before every navigation the current page's HTML is sent to processHTML, so a
                // result page's markers are read as the user leaves it; returning false lets the
                // WebView follow the link itself.
                view.loadUrl("javascript:ANDROID.processHTML(document.documentElement.outerHTML);");
                return false; // let the WebView load the url itself
            }

            // Runs for every page, not only the first, so a page finishing after showAlert hides
            // the alert again.
            public void onPageFinished(WebView view, String url) {
                showWebView();
                PAGE_LOADING_SUCCESS = true; // finish page loading
                mProgressLayout.setVisibility(View.INVISIBLE);
                mAlertLayout.setVisibility(View.GONE);
            }


        });
        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on each press and release keeps keyboard input going to the WebView;
        // returning false leaves the touch for the WebView to handle.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView a native dialog handles the alert; since it cannot
            // be cancelled, the only way out is OK, which confirms the JsResult.
            public boolean onJsAlert(WebView view, String url, final String message,
                    final JsResult result) {
                new AlertDialog.Builder(getActivity()).setTitle("確認").setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false).create().show();
                return true;
            }


            // OK makes the page's confirm() return true and Cancel makes it return false.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                
                new AlertDialog.Builder(getActivity())
                .setTitle("確認")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}            	
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                	
                	public void onClick(DialogInterface dialog, int which) {
                		result.cancel();
                		}
                })
                .create().show();
				return true;
            }
            
        });

        return webView;
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread, which is
     * why processHTML posts view changes through runOnUiThread.
     */
    public class HtmlOutJavaScriptInterface {
        private static final String HTML_TAG = "###";

        // the result JSON is embedded in the page between two HTML_TAG markers
        public void processHTML(final String html) {
            // For html "ab###{json}###", the first marker is at 2, so the JSON starts at 5 and
            // ends at the next marker at 11, giving "{json}"; one marker or none means no result.
            try {
                int startIndex = html.indexOf(HTML_TAG);
                if (startIndex == -1)
                    return; // tag not found, do nothing

                int tagLength = HTML_TAG.length();
                startIndex = startIndex + tagLength;

                int endIndex = html.indexOf(HTML_TAG, startIndex);
                if (endIndex == -1)
                    return; // tag not found, do nothing

                final String json = html.substring(startIndex, endIndex); // extract json

                final WebResultVO result = WebResultVO.fromJson_2(json);
                // The order number is stored before the success check, so a failed result records
                // it too.
                getPurchaseInfo().setOrderNo(result.getOrdreNo());
                if (result.isSuccess()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert(result.getMessage(), "返回遊戲", BUTTON_TAG_SUCCESS);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert(result.getMessage(), "重新再試", BUTTON_TAG_FAILURE);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        public void showToast(String message) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        public void setPurchaseInfo(String exchId, String phone,
                String gender, String amount) {
            // Set before any field is filled, so it stays true even if the amount parse below
            // throws.
            IS_PAYMENT_CLICKED = true;

            PurchaseInfo purchaseInfo = getPurchaseInfo();
            purchaseInfo.setPaymentMethodCode("google_play");
            purchaseInfo.setItemCode(exchId);
            purchaseInfo.setPhone(phone);
            purchaseInfo.setGender(gender);
            // Integer.valueOf throws on non-integer text such as "" or "12.5", after the earlier
            // fields are already set and before the hand-off.
            purchaseInfo.setPrice(Integer.valueOf(amount));

            Bundle purchaseInfoBundle = makePurchaseBundle(purchaseInfo);

            // The purchase continues in GooglePaymentFragment, built from the bundled purchase
            // info and shown through the activity's toFragment.
            GooglePaymentFragment fragment = new GooglePaymentFragment();
            fragment.setArguments(purchaseInfoBundle);
            ((DornetorSdkActivity) getActivity()).toFragment(fragment);
        }

        /**
         * Closes the activity without passing a result, unlike the three-argument overload.
         */
        public void mWebViewfinish() {
            ((DornetorSdkActivity) getActivity()).finish();
        }

        public void mWebViewfinish(String exchId, String orderNo, int amount) {
            // Always reports Success; the page supplies only the item, order number and amount.
            Consts.State result = Consts.State.Success;

            PurchaseInfo purchaseInfo = getPurchaseInfo();
            purchaseInfo.setItemCode(exchId);
            purchaseInfo.setOrderNo(orderNo);
            purchaseInfo.setPrice(amount);
            ((DornetorSdkActivity) getActivity()).myFinish(result, purchaseInfo);
        }
    }


    /**
     * Saves the payment currency and rate; onSuccess and onFailure are empty, so on failure any
     * previously saved values stay unchanged.
     */
    public static class PaymentRateTask extends BaseApiAsyncTask {

        public PaymentRateTask(Context context) {
            super(context);
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String client = "pgmobile";
            String key = ConvertUtils.doReverse("494745524844484693448690394082843980303628763475");
            // Signs only the client name with the key, unlike the URL task's five-value signature.
            String sig = toSIG(client, key);

            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            pairs.add(Pair.create("client", client));
            pairs.add(Pair.create("sig", sig));
            return pairs;
        }

        @Override
        protected String getApiURL() {
            // Same base URL as the payment URL task, but with the "cr/mof.do" path.
            return SDKUtils.getApiURL(getContext()) + "cr/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            PaymentRateCurrencyVO result = PaymentRateCurrencyVO.fromJson_2(responseString);
            if (result.isSuccess()) {
                SDKUtils.savePayCurrency(getContext(), result.getCurrency());
                SDKUtils.savePayRate(getContext(), result.getRate());
            } else {
                throw new ApiException(result.getCode(), result.getMessage());
            }
        }

        @Override
        protected void onSuccess() {

        }

        @Override
        protected void onFailure(ApiException e) {

        }
    }

    /**
     * Registered on the alert button in onCreateView; showAlert replaces it only when given the
     * failure tag.
     */
    @Override
    public void onClick(View v) {

    }
}
