/*
 * Links the game to DornetorSDK through one shared instance. initSdk starts the SDK and its
 * widget, then checks for an update on a background task. The static login, pay, toast and level
 * entry points do not call the SDK directly. Each posts a what code, 0 to 3, to mHandler, and
 * handleMessage makes the matching call on the handler's thread. createRole and logout run on the
 * caller's thread at once. Every SDK call casts mof.getContext() to Activity.
 */
package com.syrevo.mof.sdk.dornetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dornetor.sdk.mof.DornetorSDK;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.syrevo.mof.mof;

import org.cocos2dx.lib.Cocos2dxNativeInterface;

/**
 * Singleton between the game and DornetorSDK. The static entry points post to mHandler, so SDK
 * calls run on the handler's thread.
 */
public class DorneTorSdk {
	private static final String TAG = DorneTorSdk.class.getName();

    /**
     * Made on the first getInstance call. mof.onCreate makes that call, so mHandler binds to the
     * UI thread.
     */
    private static DorneTorSdk mDuokuGameSdk = null;

    
    public static DorneTorSdk getInstance() {
        if (mDuokuGameSdk == null) {
            mDuokuGameSdk = new DorneTorSdk();
        }
        return mDuokuGameSdk;
    }

    private DorneTorSdk() {

    }
    
    public void initSdk() {
    	
    	DornetorSDK.init((Activity)mof.getContext());
    	DornetorSDK.initPGWidget((Activity)mof.getContext());
    	//check update
    	new CheckVersionTask().execute();
    }


    /**
     * what 0 leads to accountLogin on the handler thread.
     */
    public static void login() {
    	Message msg = new Message();
		msg .what = 0;
		getInstance().mHandler.sendMessage(msg);
    }

    /**
     * Calls the SDK directly on the caller's thread, unlike cpaLVComplete, which reaches the same
     * call through the handler.
     */
    public static void createRole(String serverCode) {
    	DornetorSDK.CPA_LVComplete((Activity)mof.getContext(), serverCode);
    }


    public static void logout()
    {
    	// "0" means no member is signed in.
    	SDKUtils.saveInternalID(mof.getContext(), "0");
    	//退出回调
    	Cocos2dxNativeInterface.nativeLogoutCallback();
    }

    /**
     * what 1; payInfo goes on to sdkPay.
     */
    public static void pay(PayInfo payInfo) {
    	Message msg = new Message();
		msg .what = 1;
		msg.obj = payInfo;
		getInstance().mHandler.sendMessage(msg);
    }
    
    /**
     * what 2; the string is shown as a long Toast.
     */
    public static void payReqOrderStatusDialog(String message) {
    	Message msg = new Message();
    	msg .what = 2;
    	msg.obj = message;
    	getInstance().mHandler.sendMessage(msg);
    }
    
    /**
     * what 3 leads to notifyUpLevel with this server code.
     */
    public static void cpaLVComplete(String serverCode) {
    	Message msg = new Message();
    	msg .what = 3;
    	msg.obj = serverCode;
    	getInstance().mHandler.sendMessage(msg);
    }
    
    public void notifyUpLevel(String serverCode){
		Constants.logInfo(TAG, "升级通知");
	    DornetorSDK.CPA_LVComplete((Activity)mof.getContext(), serverCode);
	}
    
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		PayInfo payInfo = null;
    		String message = null;
    		String custom = null;
    		switch(msg.what) {
    		case 0:
    			accountLogin();
    			break;
    		case 1:
    			payInfo = (PayInfo)msg.obj;
    			sdkPay(payInfo);
    			break;
    		case 2:
    			message = (String)msg.obj;
    			Toast.makeText(mof.getContext(), message, Toast.LENGTH_LONG).show();
    			break;
    		case 3:
    			custom = (String)msg.obj;
    			notifyUpLevel(custom);
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * The result comes back to mof.onActivityResult under RESULT_CODE_LOGIN.
     */
    private void accountLogin() {
	    	DornetorSDK.login((Activity)mof.getContext(), Constants.RESULT_CODE_LOGIN);
    }
    
    /**
     * Passes only the user and server IDs from payInfo; every other purchase argument is null. The
     * result returns under RESULT_CODE_PURCHASE.
     */
    public void sdkPay(PayInfo payInfo) {
		Log.i(TAG, "游戏酒吧支付,roleID=" + payInfo.getUserId());
    	DornetorSDK.purchase((Activity)mof.getContext(), Constants.RESULT_CODE_PURCHASE,
    			payInfo.getUserId(), null,
    			payInfo.getServerId(), null,
    			null, null);
    }
    
    /**
     * doInBackground runs checkVersion off the UI thread; onPostExecute runs on the UI thread,
     * where a dialog can be shown.
     */
    private class CheckVersionTask extends AsyncTask<Void, Void, Intent> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Intent doInBackground(Void... params) {

			Log.i("", "Checking version");
			//检查版本
			return DornetorSDK.checkVersion((Activity)mof.getContext());

		}

		@Override
		protected void onPostExecute(final Intent result) {

			// A null Intent shows nothing; a non-null one is shown as a dialog whose OK button
			// starts that Intent.
			if (result != null) {

				new AlertDialog.Builder((Activity)mof.getContext()).setMessage("更新")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								((Activity)mof.getContext()).startActivity(result);
							}
						}).create().show();
			}
		}

	}
}
