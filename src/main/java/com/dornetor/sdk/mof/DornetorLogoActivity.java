/*
 * Shows a logo layout in landscape for two seconds, then closes itself with a fade. A delayed
 * message posted in onCreate to its own Handler triggers the close.
 */
package com.dornetor.sdk.mof;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 顯示公司 logo
 *
 */
public class DornetorLogoActivity extends Activity {
	private static final int DELAY = 2000;
	private static final int MSG_NEXT = 1;

	private final Handler mHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Game was landscape mode
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dornetor_logo);

		// The logo closes itself after DELAY (2000 ms); nothing else ends it early.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEXT), DELAY);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NEXT) {
				// 淡入淡出效果
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}
	}
}
