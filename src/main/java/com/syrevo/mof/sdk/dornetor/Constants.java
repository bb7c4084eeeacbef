/*
 * Holds fixed settings for the SDK bridge: activity request codes, game identifiers, an upload URL
 * and a debug-only logger.
 */
package com.syrevo.mof.sdk.dornetor;

import android.util.Log;

public class Constants {
	
	/**
	 * Being false, logInfo writes nothing.
	 */
	public final static boolean DEBUG = false;
	
	/**
	 * Passed as request codes to DornetorSDK login and purchase and matched again in
	 * mof.onActivityResult.
	 */
	public final static int RESULT_CODE_LOGIN = 100;
	public final static int RESULT_CODE_PURCHASE = 101;
	
	public static final String GAME_TYPE = "40";
	public static final String GAME_ID = "37";
	public static final String OEM_TYPE = "1";
	public static final String USER_ID = "1234";
	public static final String UPLOAD_EXCEPTION_FILE_URL = "http://203.0.113.9:8088/clientcore/upcore.php";
	
	public static void logInfo(String tag, String msg) {
		if(DEBUG) {
			Log.i(tag, msg);
		}
	}
	
}
