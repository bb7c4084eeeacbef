/*
 * Holds SDK-wide constants: a fixed alert text, a result State enum, and numeric error codes
 * grouped by hundreds (100s Google sign-in, 200s server list, 300s Dornetor login, 400s signup,
 * 500s Facebook, plus 600 for the Facebook app id).
 */
package com.dornetor.sdk.mof;

public class Consts {

	public static final String ALERT = "測試 SDK 無法測試此付費項目";


	/**
	 * Each State maps to the same numbers DornetorSDK uses for RESULT_OK, RESULT_FAILURE and
	 * RESULT_CANCEL: Success is -1, Failure is -2, Cancel is 0.
	 */
	public enum State {
		Success, Failure, Cancel;

		public int getValue() {
			return values[ordinal()];
		}

		/**
		 * Indexed by ordinal, so entries must follow the declaration order; a new constant without
		 * a new entry makes getValue throw ArrayIndexOutOfBoundsException.
		 */
		private final int[] values = new int[]{-1, -2, 0};
	}

	// Google+ login
	public static final int EC_GOOGLE_TOKEN_ERROR = 100;
	public static final int EC_GOOGLE_TOKEN_EMPTY = 101;
	public static final int EC_GOOGLE_PROFILE_401 = 102;
	public static final int EC_GOOGLE_PROFILE_UNKNOWN = 103;
	public static final int EC_GOOGLE_PROFILE_ERROR = 104;
	public static final int EC_GOOGLE_PROFILE_EMPTY = 105;
	public static final int EC_GOOGLE_LOGIN = 106;
	public static final int EC_GOOGLE_RECOVER_EMPTY = 107;
	public static final int EC_GOOGLE_RECOVER_CANCEL = 108;
	public static final int EC_GOOGLE_RECOVER_UNKNOWN = 109;

	// ProfileList
	public static final int EC_SERVER_LIST = 200;
	public static final int EC_SERVER_LIST_PLAYERID = 201;
	public static final int EC_SERVER_LIST_INTERNALID = 202;

	//Facebook login
	public static final int EC_FACEBOOK_LOGIN = 500;
	public static final int EC_FACEBOOK_ME = 501;
	public static final int EC_FACEBOOK_APP_ID = 600;


	// Dornetor login
	public static final int EC_DORNETOR_LOGIN = 300;
	public static final int EC_DORNETOR_LOGIN_NOT_MATCH = 301;
	//Dornetor Signup
	public static final int EC_DORNETOR_SIGNUP = 400;
	public static final int EC_DORNETOR_SIGNUP_FORMAT = 401;
	public static final int EC_DORNETOR_SIGNUP_EXIST = 402;
}
