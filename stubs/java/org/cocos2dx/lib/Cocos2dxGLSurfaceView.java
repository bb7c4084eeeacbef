// Stands in for the cocos2d-x engine's Cocos2dxGLSurfaceView: the game's drawing surface, made by
// Cocos2dxActivity; getInstance() is the latest one. The engine renders into it with OpenGL; here
// it is a plain surface that draws nothing.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}
}
