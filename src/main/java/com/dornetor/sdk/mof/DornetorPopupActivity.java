/*
 * Shows a web page full screen in landscape: the caller puts the address in the "url" extra, and
 * onCreate loads it into a JavaScript-enabled WebView from the dornetor_popup layout.
 */
package com.dornetor.sdk.mof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 工具列項目的頁面
 *
 */
public class DornetorPopupActivity extends Activity {
	/**
	 * Intent extra key whose string value onCreate loads.
	 */
	static final String EXTRA_URL = "url";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Game was landscape mode
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dornetor_popup);

		WebView webView = (WebView) findViewById(R.id.dornetor_popup_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links load inside this WebView instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
