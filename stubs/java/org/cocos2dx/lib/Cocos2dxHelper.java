// Stands in for the cocos2d-x engine's Cocos2dxHelper: showErrorDialog shows an AlertDialog in the
// running Cocos2dxActivity, on its UI thread, from any thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;

public class Cocos2dxHelper {

	public static void showErrorDialog(final String title, final String message) {
		final Activity activity = (Activity) Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton("确定", null).create().show();
			}
		});
	}
}
