/*
 * Runs the game activity, loads the native game library and starts the DorneTor SDK when the
 * activity is created. Game code posts messages through InterfaceHelper to this activity's
 * handler. The handler shows one- or two-button dialogs, opens links in a browser or installs a
 * downloaded package, and button clicks are reported back through InterfaceHelper. Login and
 * purchase results from the SDK arrive in onActivityResult and are passed to native callbacks as
 * string maps. The SDK's floating widget is shown, hidden and destroyed as the activity resumes,
 * pauses and stops.
 */
package com.syrevo.mof;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calridor.helper.InterfaceHelper;
import com.dornetor.sdk.mof.DornetorSDK;
import com.syrevo.mof.sdk.dornetor.Constants;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxNativeInterface;
import org.cocos2dx.lib.Cocos2dxUtils;

/**
 * Game activity: loads libgame and starts the DorneTor SDK. It shows dialogs or opens a browser for
 * requests posted through InterfaceHelper.
 */
public class mof extends Cocos2dxActivity{
	
/**
 * Log tag for onActivityResult.
 */
private static final String TAG = mof.class.getName();
	
	//显示单按钮的对话框
	public static final int SHOW_SINGLE_BUTTON_DIALOG = 1;
	//显示双按钮对话框
	public static final int SHOW_TWO_BUTTON_DIALOG = 2;
	//打开浏览器
	public static final int OPEN_BROWSER = 3;
	//安装apk
	public static final int HANDLER_INSTALL_APK = 4;
	
	/**
	 * The no-argument Handler binds to the thread that builds the activity, so dialogs and
	 * startActivity run there. msg.what picks the action, and msg.obj must have the type each case
	 * casts it to.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SINGLE_BUTTON_DIALOG:
				// Both fields are final so the click listener can read them after this case
				// returns.
				final AlertMessage am=(AlertMessage)msg.obj;
				new AlertDialog.Builder(mof.this).setTitle(am.title).setMessage(am.msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// OK passes isPauseApp and func1 back so the caller can resume and run
							// its callback.
							InterfaceHelper.clickOKButton(am.isPauseApp,am.func1);
					}
				}).create().show();
				break;
			case SHOW_TWO_BUTTON_DIALOG:
				final AlertMessage ams =(AlertMessage)msg.obj;
				new AlertDialog.Builder(mof.this).setTitle(ams.title).setMessage(ams.msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							InterfaceHelper.clickOKButton(ams.isPauseApp,ams.func1);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel reports func2, where OK reports func1.
							InterfaceHelper.clickCancleButton(ams.isPauseApp,ams.func2);
					}
				}).create().show();
				break;
			case OPEN_BROWSER:
				String link = (String)msg.obj;
				System.out.println("OPEN_BROWSER++++++++++++++++++++++++link: "+link);
				// msg.obj must be a String; ACTION_VIEW lets the system pick the app that shows
				// the link.
				Uri uri = Uri.parse(link);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case HANDLER_INSTALL_APK:
				// MultiThreadDownload sends this with the saved file's full path.
				Cocos2dxUtils.installNormal(mof.this, (String)msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate; initSdk reaches this activity through the static
		// mof.getContext(). It also builds the DorneTorSdk singleton, and its handler, on this
		// thread.
		DorneTorSdk.getInstance().initSdk();
		//设置handler接口助手
		InterfaceHelper.init(mHandler);
		//设置游戏引擎
		Cocos2dxNativeInterface.init("dornetor");
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Result Code: " + resultCode);

		// These request codes are the ones DorneTorSdk passes to DornetorSDK login and purchase.
		if (requestCode == Constants.RESULT_CODE_LOGIN) {
			// With RESULT_OK the code reads extras from data without a null check. A missing
			// string extra puts null into the map.
			if (resultCode == RESULT_OK) {
				String token = data.getStringExtra("LoginToken");
				String pid = data.getStringExtra("PlayerID");

				//登录回调
				 Map<String,String> loginInfo=new HashMap<String,String>();
				 loginInfo.put("token", token);
				 loginInfo.put("pid", pid);
				 Cocos2dxNativeInterface.nativeLoginCallback(loginInfo);

			} else {
				//登录回调,登录为空
				Cocos2dxNativeInterface.nativeSetLoginUiBtnEnable(true);
			}

		}else if(requestCode == Constants.RESULT_CODE_PURCHASE){
			if(resultCode == RESULT_OK){
				// Missing int extras default to 0 and reach native code as "0".
				int price = data.getIntExtra("Price", 0);
				String orderId = data.getStringExtra("OrderId");
				String itemName = data.getStringExtra("ItemName");
				String currency = data.getStringExtra("Currency");
				int virtualAmount = data.getIntExtra("VirtualAmount", 0);

				//支付回调
				Map<String,String> payInfo=new HashMap<String,String>();
				payInfo.put("price", String.valueOf(price));
				payInfo.put("orderId", orderId);
				payInfo.put("itemName", itemName);
				payInfo.put("currency", currency);
				payInfo.put("virtualAmount", String.valueOf(virtualAmount));
				Cocos2dxNativeInterface.nativePayCallback(payInfo);
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The widget is shown on each resume and hidden on each pause.
		DornetorSDK.showPGWidget(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		DornetorSDK.hidePGWidget(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Destroyed on each stop, while onResume only calls show; whether show rebuilds it is up
		// to the SDK.
		DornetorSDK.destroyPGWidget(this);
	}
	
	@Override
	 public String getUploadExceptionURL()
	{
		return Constants.UPLOAD_EXCEPTION_FILE_URL;
	}
	
	 static {
	        // Runs when the class loads, so the native library is present before any native call
	        // from onCreate.
	        System.loadLibrary("game");// libgame.so
	    }
}
