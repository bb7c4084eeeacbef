/*
 * Declares the static JNI entry points through which Java code passes login, payment, dialog,
 * download-progress and lifecycle events to the native game layer; their bodies live in a native
 * library that must be loaded before any call, or the call throws UnsatisfiedLinkError.
 */
package org.cocos2dx.lib;

import java.util.Map;

/**
 * Cocos2dxMultiThreadDownload calls nativeDownloadPercent about once a second with an integer
 * percent and a speed in KB/s.
 */
public class Cocos2dxNativeInterface {
	/*
	 * 点击充值按钮
	 * @true 可以点击
	 * @false 不可以点击
	 */
	public native static void nativeSetChargeBtnEnable(boolean isStatus);

	// 设置送vip按钮
	public native static void nativeSetVipUiBtnEnable(boolean isStatus);

	// Google Payment Data
	public native static void nativeSendGooglePay(String productID,
			String signatureData);

	// Facebook login :return access token
	public native static void nativeFacebookLoginCallback(String AccessToken);

	// WeiXin callback
	public native static void nativeWeiXinCallback(int code);

	// Google login :return access token
	public native static void nativeGoogleLoginCallback(String authToken);

	// 将Google购买结果反馈给服务器
	public native static void nativeSendGooglePayResultToServer(
			String productID, String signatureData);

	// 下载进度的回调
	public native static void nativeDownloadPercent(long percent, long speed);

	// native接口设置服务器信息
    public native static void nativeSetServerInfo(Map<String, String> ServerInfo);

	/**
	 * Returns a Cocos2dxExceptionInfo created by native code, so that class's fields and accessors
	 * must match what the native side expects.
	 */
	public static native Cocos2dxExceptionInfo nativeGetExceptionInfo();
	
	public static native void init(String status);
		
	public native static void nativeDialogCancel();
	
	public native static void nativeDialogOk();
	
	public native static void nativeConnectServer();
	
	//登录回调
	public native static void nativeLoginCallback(Map<String, String> loginInfo);
	
	//支付回调
	public native static void nativePayCallback(Map<String, String> passPort);
	
	//退出回调 native
	public native static void nativeLogoutCallback();
	
	public native static void nativeSetLoginUiBtnEnable(boolean isStatus);
	
	public native static void nativeGameOnResume();
}
