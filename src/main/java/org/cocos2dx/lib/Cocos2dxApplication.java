/*
 * Records the process start time, prepares a storage directory and makes the application the
 * default handler for uncaught exceptions; that handler prints each stack trace, then passes the
 * failure to the previously installed handler so normal crash handling still runs.
 */
package org.cocos2dx.lib;

import android.app.Application;

public class Cocos2dxApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	private static final String TAG = "Cocos2dxApplication";

	private static long mCurrentTimeMillis; // 从 1970 Java 到现在的毫秒数

	private Thread.UncaughtExceptionHandler mDefaultHandler; // 系统默认的异常处理器

	public static long getmCurrentTimeMillis() {
		return mCurrentTimeMillis;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mCurrentTimeMillis = System.currentTimeMillis();
			Cocos2dxUtils.createSDCardDir("com.syrevo.mof");
			// Saved before being replaced; if it was null, uncaughtException only prints the trace
			// and returns.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);// 设置为程序的默认异常处理器
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @Title: uncaughtException
	 * @Description: 捕获异常
	 * @param thread
	 * @param ex
	 * @see Thread.UncaughtExceptionHandler#uncaughtException(Thread, Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex); // 交给系统处理, 结束进程
		}
	}

}
