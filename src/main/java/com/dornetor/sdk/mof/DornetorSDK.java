/*
 * Gives the game static entry points into the SDK. init runs its setup once per process.
 * checkVersion asks the server whether an update exists. login and purchase open
 * DornetorSdkActivity on the UI thread with a "Page" extra, so results come back to the caller's
 * onActivityResult under the given request code. The purchase methods first store the server id
 * and extra info through SDKUtils. Tapjoy CPA reporting, exception logging and the floating widget
 * service make up the rest.
 */
package com.dornetor.sdk.mof;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.dornetor.sdk.mof.widget.DornetorWidgetService;
import com.dornetor.sdk.pgbase.data.VersionResultVO;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DornetorSDK {

    public final static String EXTRA_ORDER_ID = "OrderId";
    public final static String EXTRA_SERVERID = "ServerID";
    public final static String EXTRA_PLAYERID = "PlayerID";
    public final static String EXTRA_ITEM_NAME = "ItemName";
    public final static String EXTRA_PRICE = "Price";
    public final static String EXTRA_CURRENCY = "Currency";
    public final static String EXTRA_VIRTUAL_AMOUNT = "VirtualAmount";
    public final static String EXTRA_PAYMENT_TYPE = "PaymentType";
    public final static String EXTRA_LOGIN_TOKEN = "LoginToken";
    public final static String EXTRA_SERVER_NAME = "ServerName";
    public static Account GOOGLE_PLUS_ACCOUNT;
    /**
     * Set by init and never reset here, so later init calls do nothing.
     */
    public static boolean INITIALED = false;
    
    public static boolean IS_LOGIN = false;

    /**
     * Same values as Consts.State.getValue().
     */
    public final static int RESULT_FAILURE = -2;
    public final static int RESULT_CANCEL = 0;
    public final static int RESULT_OK = -1;

    private DornetorSDK() {
    }

    /**
     * 初始化 sdk<br />
     *
     * @param activity the activity that call sdk
     */
    public static void init(Activity activity) {
        init(activity, null);
    }

    /**
     * 初始化 sdk<br />
     *
     * @param activity the activity that call sdk
     */
    public static void init(Activity activity, String mode) {
        // A repeated call returns here, so the logging setup and game code are applied only once
        // per process.
        if (INITIALED) {
            return;
        }

        LogUtils.init(true);
        ApiUtils.setDebugMode(false);

        // The game code is always "mof", whatever activity is passed.
        SDKUtils.saveGameCode(activity, "mof");
        LogUtils.d("TAG", "PG-SDK initialized with : %s", SDKUtils.getGameCode(activity));
        
        INITIALED = true;
    }
    /**
     * Check Version with Update Info
     *
     * @param activity
     */
    public static Intent checkVersion(Activity activity) {
        // Returns a Play Store update Intent only when the server reports a newer version; any
        // exception from the call or the parsing is printed and also ends in null, so callers must
        // check for null.
        try {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            String jsonStr = ApiUtils.callApi(activity,
                    "vc/mof.do", result);
            VersionResultVO vo = VersionResultVO.fromJson_2(jsonStr);

            if (vo.isHasNewVersion()) {
                // Built from this app's package name, the label "Update" and the installed version
                // name.
                return SDKUtils.getGooglePlayIntent(activity,
                        activity.getPackageName(), "Update",
                        SysUtils.getVersionName(activity));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 呼叫 sdk 登入頁<br />
     *
     * @param activity    the activity that call sdk
     * @param resultCode  result code for onActivityResult
     */
    public static void login(final Activity activity, final int resultCode) {
        // Posted to the UI thread, so the game may call this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // "Page" tells DornetorSdkActivity which screen to show, here "Auth" and "Payment"
                // for purchases.
                intent.putExtra("Page", "Auth");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, resultCode);
            }
        });
    }

    /**
     * 呼叫 sdk 付費頁<br />
     *
     * @param activity    the activity that call sdk
     * @param resultCode  result code for onActivityResult
     * @param serverId    server id
     */
    public static void purchase(final Activity activity, final int resultCode, final String serverId) {
        SDKUtils.saveGsId(activity, serverId);
        // An empty string overwrites any extra info left by the detailed purchase overload.
        SDKUtils.saveExtraInfo(activity, "");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page", "Payment");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, resultCode);
            }

        });
    }

    public static void purchase(final Activity activity, final int resultCode, final String userId,
                                final String creditId, final String gsId,
                                final String gameCode, final String lsId, final String orderId) {

        // Bundles the order details into one JSON string; org.json leaves out a key whose value is
        // null.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("userId", userId);
            jobj.put("creditId", creditId);
            jobj.put("gsId", gsId);
            jobj.put("gameCode", gameCode);
            jobj.put("lsId", lsId);
            jobj.put("orderId", orderId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        final String extraInfo = jobj.toString();

        // Both values are stored before the activity is launched, so they are in place when it
        // starts.
        SDKUtils.saveGsId(activity, gsId);
        SDKUtils.saveExtraInfo(activity, extraInfo);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page", "Payment");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, resultCode);
            }
        });
    }

    
    /* Tapjoy action completion for CPA */
    public static void CPA_LVComplete(Activity activity, final String gameServer) {
        // A NullPointerException from the Tapjoy call is only logged, with an empty function name;
        // the CPA task below runs either way.
        try {
        	TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
            tjc.actionComplete("YOUR_TAPJOY_ACTION_ID");
        } catch (NullPointerException e) {
            exceptionlog(activity, e.getMessage(), "");
        }

        DornetorSdkActivity.CPACompleteTask mTask = new DornetorSdkActivity.CPACompleteTask(activity, gameServer);
        mTask.execute();
    }
     
    private static void updatelog(Activity h_activity, String h_message)
    {
        // The log text is sent by an async task, so this returns at once.
        DornetorSdkActivity.UpdateLogTask mTask = new DornetorSdkActivity.UpdateLogTask(h_activity, h_message);
        mTask.execute();
    }
    
    private static void exceptionlog(Activity h_activity, String h_error_message, String h_function)
    {
        String h_log;
        // For example, message "x" gives "Exception : x -> " when the function is empty.
        h_log = "Exception : " + h_error_message + " -> " + h_function;
        updatelog(h_activity, h_log);
    }
    
    /*
     * Dornetor widget (user center with quick tools).
     */
    public static void initPGWidget(final Activity activity) {
    	// initPGWidget starts the widget service and destroyPGWidget stops it; show and hide call
    	// static methods on the service class.
    	Intent i= new Intent(activity, DornetorWidgetService.class);
        activity.startService(i);
    }
    
    public static void destroyPGWidget(final Activity activity) {
        	activity.stopService(new Intent(activity, DornetorWidgetService.class));
    }
    
    public static void showPGWidget(final Activity activity) {
    	DornetorWidgetService.showToolbar();
    }
    
    public static void hidePGWidget(final Activity activity) {
    	DornetorWidgetService.hideToolbar();
    }
    

}
