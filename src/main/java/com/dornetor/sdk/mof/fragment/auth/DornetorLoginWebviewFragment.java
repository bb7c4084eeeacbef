/*
 * Fetches a login URL from the API and shows it in a JavaScript-enabled WebView, with a progress
 * panel, the WebView and an alert panel swapped in place. onCreateView wires the views, shows
 * progress and starts AccessLoginURLTask. The task sends a signed request, and onResponse stores
 * the returned URL in mUrl for onSuccess to load. The WebView's clients then reveal the page once
 * it finishes loading, pass page HTML to the ANDROID_LOGIN JavaScript interface on navigation, and
 * turn page alert and confirm calls into native dialogs. A failed request finishes the host
 * activity.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.EditText;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.PaymentAccessResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorLoginWebviewFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = DornetorLoginWebviewFragment.class.getSimpleName();

    private static final String BUTTON_TAG_SUCCESS   = "Success" ;
    private static final String BUTTON_TAG_FAILURE   = "Failure" ;
    private WebView       mWebView;
    private EditText      mEdt;
    private TextView      mAlert;
    private Button        mAlertButton;
    private View          mProgressLayout;
    private View          mAlertLayout;
	private String        mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps fields such as mUrl across configuration changes, but
        // onCreateView still runs again for each new view hierarchy, so a new AccessLoginURLTask
        // is started each time.
        setRetainInstance(true);

        View v = inflater.inflate(R.layout.dornetor_login_webview, container, false);

        mWebView = (WebView) v.findViewById(R.id.dornetor_login_webview);
        // Kept hidden until onPageFinished calls showWebView, so a page that is still loading
        // stays behind the progress panel.
        mWebView.setVisibility(View.INVISIBLE);
        initWebView(mWebView);


        mEdt = (EditText) v.findViewById(R.id.dornetor_login_webview_edt);
        mEdt.setVisibility(View.INVISIBLE);


        mProgressLayout = v.findViewById(R.id.dornetor_login_webview_progress_layout);
        mAlertLayout    = v.findViewById(R.id.dornetor_login_webview_alert_layout);
        mAlert          = (TextView) v.findViewById(R.id.dornetor_login_webview_alert);
        mAlertButton    = (Button)   v.findViewById(R.id.dornetor_login_webview_btn);
        mAlertButton.setOnClickListener(this);
        mAlertLayout.setVisibility(View.GONE);

        // Progress is shown before the task starts so the spinner covers the whole request and the
        // first page load.
        showProgress();

        // Everything after this is driven by the task's callbacks and the WebView clients set up
        // in initWebView.
        new AccessLoginURLTask(getActivity()).execute();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {

	}

    /**
     * Each of the three show methods sets all three panels, so exactly one of progress, WebView or
     * alert is visible after any call.
     */
    private void showProgress() {
    	mWebView.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mAlertLayout.setVisibility(View.GONE);
    }

    private void showWebView(){
        mWebView.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.GONE);
    }

    /**
     * The tag is stored on the button with setTag, so the button carries a marker such as
     * BUTTON_TAG_SUCCESS or BUTTON_TAG_FAILURE alongside its text.
     */
    private void showAlert(String alert, String buttonText, String tag) {
    	mWebView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.VISIBLE);
        mAlert.setText(alert);
        mAlertButton.setText(buttonText);
        mAlertButton.setTag(tag);
    }

	@SuppressLint("SetJavaScriptEnabled")
    private WebView initWebView(WebView webView){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Scripts cannot open windows and multiple windows are not supported, so navigation stays
        // inside this single WebView.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);

        // Add javascript interface for pass html text via webview client
        webView.addJavascriptInterface(new DornetorLoginJavaScriptInterface(getActivity()), "ANDROID_LOGIN");

        //Set WebView clients
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Focus is requested, and then a script runs that hands the current document's
                // full HTML to processHTML on the object registered as ANDROID_LOGIN. Returning
                // false lets the WebView load the new URL itself.
                view.requestFocus();
                view.loadUrl("javascript:ANDROID_LOGIN.processHTML(document.documentElement.outerHTML);");
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including later navigations, so the WebView
                // becomes visible after the first load and stays visible.
                showWebView();
                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        });

        //Set touch listener
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press and release the view takes focus if it lacks it, so form fields in the
                // page can receive keyboard input. Returning false leaves the touch for the
                // WebView to handle normally.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

		webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                // Returning true tells the WebView that the app handles the alert. The page's
                // script waits until result.confirm is called from the dialog's only button. The
                // dialog is not cancelable, so that button is the only way to close it.
                new AlertDialog.Builder(getActivity())
                    .setTitle("確認")
                    .setMessage(message)
                    .setPositiveButton( android.R.string.ok,
                            new AlertDialog.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

                return true;
            };

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK maps to result.confirm and Cancel to result.cancel, so the page's confirm()
                // returns true or false accordingly.
                new AlertDialog.Builder(getActivity())
                    .setTitle("確認")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();

                return true;
            };
        });

        return webView;
    }

	/**
	 * Makes the signed request for the login URL. Its getParameters, getApiURL and onResponse feed
	 * the base task, and onSuccess or onFailure decides what the fragment does next.
	 */
	private class AccessLoginURLTask extends BaseApiAsyncTask {

		public AccessLoginURLTask(Context context) {
			super(context);
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
	        // Milliseconds since the epoch, sent both as a parameter and as an input to the
	        // signature.
	        final String timestamp = String.valueOf(System.currentTimeMillis());
	        final String clientName = "pgmobile";

			String internalID = null;
	        // When no internal ID is stored (null or empty), "0" is saved first, so the reread
	        // below never yields an empty mid.
	        if (SDKUtils.getInternalID(getContext()) == null
	        		|| "".equals(SDKUtils.getInternalID(getContext())))
	        	SDKUtils.saveInternalID(getContext(), "0");
	        internalID = SDKUtils.getInternalID(getContext());

	        final String dt = "2";
	        final String key = ConvertUtils.doReverse("CLIENT_KEY_PLACEHOLDER");
	        // toSIG takes its inputs in this order (client, timestamp, mid, dt, key), not in the
	        // order the parameters are listed. The key is only an input to the signature and is
	        // not sent.
	        final String sig = toSIG(clientName, timestamp, internalID, dt, key);

	        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
	        parameters.add(Pair.create("client", clientName));
	        parameters.add(Pair.create("timestamp", timestamp));
	        parameters.add(Pair.create("mid", internalID));
	        parameters.add(Pair.create("dt", dt));
	        parameters.add(Pair.create("sig", sig));
			return parameters;
		}

		@Override
		protected String getApiURL() {
			// The base API URL plus "lsp/mof.do".
			return SDKUtils.getApiURL(getContext()) + "lsp/" + "mof" + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			PaymentAccessResultVO resultVo = PaymentAccessResultVO.fromJson_2(responseString);
			// A response that is not a success becomes an ApiException with the server's code and
			// message, and mUrl is left unset.
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			mUrl = resultVo.getUrl();
		}

		@Override
		protected void onSuccess() {
			// Loads the URL stored by onResponse. onPageFinished then replaces the progress panel
			// with the page.
			mWebView.loadUrl(mUrl);
		}

		@Override
		protected void onFailure(ApiException e) {
			// Auth fail, back to exit
			((DornetorSdkActivity) getActivity()) .finish();
		}
	}
}
