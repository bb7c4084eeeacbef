// Stands in for the cocos2d-x engine's Cocos2dxActivity: the game's activity, which keeps the running
// one for getContext() and shows the engine's drawing surface (it draws nothing here).
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(new Cocos2dxGLSurfaceView(this));
	}

	// The game's activity names the address its crash reports go to; the engine has none of its own.
	public String getUploadExceptionURL() {
		return null;
	}
}
