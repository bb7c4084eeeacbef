/*
 * Runs a Google Play in-app purchase tied to a server order. onCreateView goes on only if
 * WebViewPaymentFragment flagged a payment click; it then sets up IabHelper, and setup triggers an
 * inventory query. The query starts PrePurchaseTask, which gets an order number from the server,
 * and consumes a leftover owned purchase. The order number becomes the developer payload of the
 * purchase flow. A successful purchase is consumed and reported, encrypted, by PostPurchaseTask,
 * whose outcome goes to DornetorSdkActivity.myFinish. Each step posts log lines through
 * UpdateLogTask, and the host activity must forward results through onActivityResult.
 */
package com.dornetor.sdk.mof.fragment.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.GooglePostOrderResultVO;
import com.dornetor.sdk.pgbase.data.GooglePreOrderResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.google.util.IabHelper;
import com.dornetor.sdk.pgbase.google.util.IabResult;
import com.dornetor.sdk.pgbase.google.util.Inventory;
import com.dornetor.sdk.pgbase.google.util.Purchase;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付費中心 Fragment
 * (非webView)
 * 
 *
 */
public class GooglePaymentFragment extends BasePaymentFragment {

	@SuppressWarnings("unused")
	private static final String TAG = GooglePaymentFragment.class.getSimpleName();
	
	/**
	 * Assigned only in onActivityResult. myFinish and PostPurchaseTask depend on it, so nothing
	 * reaches the activity before the host forwards a result.
	 */
	private Activity mActivity;
	
	// Views
	private View mProgressLayout;
	private TextView mAlert;

	// Google 購買代碼
	private static final int RC_REQUEST = 10001;
	/**
	 * Created in onCreateView only when the payment-click flag is set. It is shared by every
	 * listener and by onActivityResult.
	 */
	private IabHelper mHelper;
	
	/**
	 * Set when the purchase flow fails; onResume then pops this fragment off the back stack.
	 */
	private boolean mIsCancel = false;
	
	/**
	 * Static, so the player id read in onCreateView prefixes the log lines of every instance.
	 */
	private static String PLAYER;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Retaining the instance keeps mHelper and the fragment that the running tasks call back
		// into across configuration changes.
		setRetainInstance(true);
		PLAYER = SDKUtils.getPlayerID(getActivity());
		
		View view = inflater.inflate(R.layout.dornetor_payment_google, container,
				false);

		// View of ProgressBar
		mProgressLayout = view.findViewById(R.id.dornetor_payment_google_progress_layout);
		mProgressLayout.setVisibility(View.VISIBLE);

		// View of Alert
		mAlert = (TextView) view.findViewById(R.id.dornetor_payment_google_alert);
		mAlert.setVisibility(View.GONE);
		
		// 計算開啟付費頁面後經過的秒數
        long now = System.currentTimeMillis();
        long openTime = WebViewPaymentFragment.TIME_OF_OPEN_PAYMENT;
        // The cast applies to the whole-second count, then the modulo. For example, opening 75 000
        // ms ago gives 75 % 60 = 15. The value is used only in the error toast.
        int elapsedSeconds = (int) (( now - openTime ) / 1000) % 60;
        
		// 繳費流程
        String InAppId = SDKUtils.getGoogleInAppId(getActivity());
        // The flag is cleared right after setup starts, so a later creation without a new click
        // takes the error branch and pops back.
        if (WebViewPaymentFragment.IS_PAYMENT_CLICKED) {

			mHelper = new IabHelper(getActivity(), InAppId);
			
			mHelper.startSetup(new IabSetupFinishedListener());
			
			WebViewPaymentFragment.IS_PAYMENT_CLICKED = false;
        }
        // 未經付費按鈕進入
        else {  
            Toast.makeText(getActivity(), elapsedSeconds + "操作錯誤 請重新再試......",
            		Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        }
		
		return view;
	}

	private void showProgress() {
		mProgressLayout.setVisibility(View.VISIBLE);
		mAlert.setVisibility(View.GONE);
	}

	private void showAlert(String alert) {
		mProgressLayout.setVisibility(View.GONE);
		mAlert.setVisibility(View.VISIBLE);
		mAlert.setText(alert);
	}

	/**
	 * Not an override of Fragment.onActivityResult. The host must call it with itself so the
	 * purchase result reaches IabHelper and mActivity is set.
	 */
	public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHelper.handleActivityResult(requestCode, resultCode, data);
		
		mActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// mIsCancel is set by a failed purchase, so coming back from the purchase screen closes
		// this fragment.
		if (mIsCancel) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Fire-and-forget log upload; its success and failure callbacks are empty.
	 */
	private void appendString(String str){
		new UpdateLogTask(getActivity(), "[" + PLAYER + "] " + str ).execute();
	}

	/**
	 * The purchase argument is not used; only isSuccess picks the state. The method returns
	 * silently while mActivity is null, and the cast requires the host to be a
	 * DornetorSdkActivity.
	 */
	private void myFinish(boolean isSuccess, Purchase purchase) {
		PurchaseInfo info = getPurchaseInfo();
		Consts.State state;
		if (isSuccess) {
			state = Consts.State.Success;
		} else {
			state = Consts.State.Failure;
		}
		
		if(mActivity==null) return;
		DornetorSdkActivity activity = (DornetorSdkActivity) mActivity;
		
		activity.myFinish(state, info);

	}
	
	
	private class UpdateLogTask extends BaseApiAsyncTask{
		
		private String mLog;
		
		public UpdateLogTask(Context context, String log) {
			super(context);
			mLog = log;
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String client = "pgmobile";
			String message = mLog;
			// toSIG signs client and message together with a string produced by
			// ConvertUtils.doReverse.
			String sSig = toSIG(client, message, ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));
			
			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(Pair.create("client", client));
			parameter.add(Pair.create("message", message));
			parameter.add(Pair.create("sig", sSig));
			
			return parameter;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "mal/" + "mof" +".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseResultVO resultVo = BaseResultVO.fromJson(responseString);			
			
			// Code 1 counts as success; any other code is thrown as an ApiException carrying the
			// server's code and message.
			if(resultVo.getCode() == 1){
				
			} else {
				throw new ApiException(resultVo.getCode(),
						resultVo.getMessage()); 
			}
		}

		@Override
		protected void onSuccess() {
			
		}

		@Override
		protected void onFailure(ApiException e) {
			
		}
		
	}

	/**
	 * 如果在付費過程有遇到問題沒有完成付費
	 * 會先走取貨貨物，然後再走付費過程 
	 * 
	 *
	 */
	private class IabSetupFinishedListener implements 
	IabHelper.OnIabSetupFinishedListener {
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			// A setup failure is only logged; the progress view stays visible.
			if (!result.isSuccess()) {
				appendString("IabSetupFailed");
			} else {
				mHelper.queryInventoryAsync(new QueryInventoryListener());
			}
		}
	}
	
	// 取貨
	// 檢查是否有無收完成的貨
	private class QueryInventoryListener implements 
	IabHelper.QueryInventoryFinishedListener {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Handle failure here.
			
			if (result.isFailure()) {
				appendString("QueryInventoryFailed");
				return;
			}
	
			// The pre-order request starts before any leftover purchase is consumed.
			new PrePurchaseTask(getActivity()).execute();
			
			// 只收第一筆未收的貨
			List<Purchase> skuList = inventory.getAllPurchases();
			// Only the first non-null owned purchase is consumed, and the break stops after it. A
			// successful consume starts another PrePurchaseTask.
			for ( Purchase p : skuList ){
				if(p == null) continue;
				mHelper.consumeAsync(p, new ConsumeFinishedListener());
				break;
			}
		}
	};
	
	
	// ConsumeFinishedListener 有無發現物品  如果有比對可以使用
	private class ConsumeFinishedListener implements 
	IabHelper.OnConsumeFinishedListener {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Handle finish here.
			
			if(result.isSuccess()) {
				new PrePurchaseTask(getActivity()).execute();
			} else {
				appendString("ConsumeFailed");
			}		
		}
	};
	
	// Step1. 取得OrderNo
	// 將購買訊息傳給server
	private class PrePurchaseTask extends BaseApiAsyncTask {
		
		private boolean isTrueGs = false;
		private String extra_gs;
		private PrePurchaseTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPreExecute() {
			// Shows the spinner and hides any earlier alert before the request runs.
			showProgress();
		}
		
		@Override
		protected List<Pair<String, String>> getParameters() {
			PurchaseInfo info = getPurchaseInfo();
			
			String client = "pgmobile";
			String internalId = SDKUtils.getInternalID(getContext());
			String gameServerCode = SDKUtils.getGsId(getContext());
			
			String itemCode = info.getItemCode();
			String phone = info.getPhone();
			String gender = info.getGender();
			// The signature covers client, internalId, gameServerCode and itemCode. Phone, gender
			// and extraInfo go into the JSON without being signed.
			String sig = toSIG(client, internalId, gameServerCode, itemCode, ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));
			
			JSONObject data = new JSONObject();
			try {
				data.put("client", client);
				data.put("internalId", internalId);
				data.put("gameServerCode", gameServerCode);  // 遊戲伺服器ID
				data.put("itemCode", itemCode); // 道具Google Id
				data.put("phone", phone);
				data.put("gender", gender);
				data.put("sig", sig);
				data.put("extraInfo", SDKUtils.getExtraInfo(getContext()));
				
			} catch (JSONException e) {
				// A JSON error is only printed, and the partly filled object is still encrypted
				// and sent.
				e.printStackTrace();
			}


			TripleDes des = new TripleDes();
			String result = "";
			try {
				// The JSON text is Triple-DES encrypted with a key from doReverse, then
				// URL-encoded as UTF-8. On any exception, result stays empty and an empty ejp is
				// sent.
				result = URLEncoder.encode(des.encode(data.toString(), ConvertUtils.doReverse("525095454950948948389088393433824035798136333430")), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(Pair.create("ejp", result));
			
			return parameter;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "gpcoe/" + "mof" +".do";
		}

		/**
		 * Kept in a field so that onSuccess, which runs after onResponse, can read the order
		 * number.
		 */
		private GooglePreOrderResultVO grVo;
		@Override
		protected void onResponse(String responseString) throws Exception {
			grVo = GooglePreOrderResultVO.fromJson_2(responseString);			
			
			if(grVo.isSuccess()){
				
			} else {
				appendString("PrePurchaseTask Error : " + grVo.getMessage());
				
				throw new ApiException(grVo.getCode(),
						grVo.getMessage());
			}
			
			// Reached only on success. It stores the order number in the shared PurchaseInfo,
			// which PostPurchaseTask reads later.
			getPurchaseInfo().setOrderNo(grVo.getOrderNo());
		}

		@Override
		protected void onSuccess() {
			PurchaseInfo info = getPurchaseInfo();
			
			// RC_REQUEST matches the result in handleActivityResult, and the server order number
			// is passed as the developer payload.
			mHelper.launchPurchaseFlow(getActivity(), 
					info.getItemCode(), RC_REQUEST,
	                new PurchaseFinishedListener(), grVo.getOrderNo());
			
			appendString("Successful launch flow. OrderNo : " + grVo.getOrderNo());
			
		}

		@Override
		protected void onFailure(ApiException e) {
			// Shown as code, colon, text in the alert view, which replaces the spinner.
			String msg = e.getErrorCode() + ":" + e.getErrorText();
			 
			showAlert(msg);
		}
		
	}
	
	// 付款結束後收貨(consume)
	private class PurchaseFinishedListener implements 
	IabHelper.OnIabPurchaseFinishedListener {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				appendString("PurchaseFailed");
				// Marks the flow as cancelled so onResume pops the fragment once the purchase
				// screen closes.
				mIsCancel  = true;
				
				myFinish(false, null);
				
			} else {
				// Only a successful purchase is consumed; the consume result decides the isSuccess
				// flag passed to PostPurchaseTask.
				mHelper.consumeAsync(purchase, new PurchaseConsumeFinishedListener());
			}
		}
	};
	
	/**
	 * 結束收貨(consume) 離開購買
	 * 
	 *
	 */
	private class PurchaseConsumeFinishedListener implements 
	IabHelper.OnConsumeFinishedListener {

		@Override
		public void onConsumeFinished(Purchase purchase, 
				IabResult result) {
			// finish
			
			if(result.isSuccess()) {
				// The task uses mActivity as its context, so it depends on onActivityResult having
				// stored it.
				new PostPurchaseTask(mActivity, purchase, true).execute();
			} else {
				new PostPurchaseTask(mActivity, null, false).execute();
			}
		}
	};
	
	/**
	 * 表示付款及收貨完成
	 * 
	 *
	 */
	private class PostPurchaseTask extends BaseApiAsyncTask{
		
		/**
		 * Source of every order field sent to the server in getParameters.
		 */
		private final Purchase mPurchase;
		/**
		 * Decides whether onSuccess reports Success or Failure, independently of the server
		 * response.
		 */
		private final boolean mIsSuccess;
		
		private PostPurchaseTask(Activity activity, Purchase purchase, boolean isSuccess) {
			super(activity);
			
			mPurchase = purchase;
			mIsSuccess = isSuccess;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected List<Pair<String, String>> getParameters() {
			// This key encrypts the JSON payload; the signature below uses the other reversed
			// string.
			String key = ConvertUtils.doReverse("525095454950948948389088393433824035798136333430");
			
			PurchaseInfo info = getPurchaseInfo();
			String client = "pgmobile";
			String orderNo = info.getOrderNo();
			String orderId = mPurchase.getOrderId();
			String packageName = mPurchase.getPackageName();
			String productId = mPurchase.getSku();
			long purchaseTime = mPurchase.getPurchaseTime();
			int purchaseState = mPurchase.getPurchaseState();
			String developerPayload = mPurchase.getDeveloperPayload();
			String purchaseToken = mPurchase.getToken();
			if ( mIsSuccess )
			{
			}
			
			// The signature covers the nine order values in the same order as the JSON keys.
			// purchaseTime and purchaseState are converted to decimal strings first.
			String sig = toSIG(client, orderNo, orderId,
					packageName, productId,
					Long.toString(purchaseTime), 
					Integer.toString(purchaseState), developerPayload, purchaseToken,
					ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));
			
			JSONObject orderObj = new JSONObject();
			try {
				orderObj.put("client", client);
				orderObj.put("orderNo", orderNo);
				orderObj.put("orderId", orderId);
				orderObj.put("packageName", packageName);
				orderObj.put("productId", productId);
				orderObj.put("purchaseTime", purchaseTime);
				orderObj.put("purchaseState", purchaseState);
				orderObj.put("developerPayload", developerPayload);
				orderObj.put("purchaseToken", purchaseToken);
				orderObj.put("sig", sig);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			TripleDes des = new TripleDes();
			String ejp = "";
			try {
				// Encrypted and URL-encoded like the pre-order payload; on any exception an empty
				// ejp is sent.
				ejp = URLEncoder.encode(des.encode(orderObj.toString(), key), "UTF-8");
			}catch (Exception e) {
				e.printStackTrace();
			}

			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(Pair.create("ejp", ejp));
			
			return parameter;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "gppde/" + "mof" +".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			// A rejected report is logged and thrown. An accepted one logs the server order number
			// together with Google's order id.
			GooglePostOrderResultVO grVo = GooglePostOrderResultVO.fromJson_2(responseString);
			
			if(grVo.isSuccess()) {
				// 遊戲伺服器通知成功
			} else {
				appendString("PostPurchaseTask Error : " + grVo.getMessage());
				throw new ApiException(grVo.getCode(),
						grVo.getMessage());
			}
			

			appendString("Success Purchase with OrderNo : " + getPurchaseInfo().getOrderNo() + " / GoogleOrderId : " + mPurchase.getOrderId());
			
		}

		@Override
		protected void onSuccess() {
			// Runs only after the server accepted the report. It still reports Failure when the
			// consume step failed.
			if(mIsSuccess){
				myFinish(true, mPurchase);
			} else {
				myFinish(false, null);
			}
		}

		@Override
		protected void onFailure(ApiException e) {
			// For example, code 500 with text "x" becomes "(500:x) 購買發生錯誤, 請重新再試". The alert is
			// shown, then failure is reported to the activity.
			String msg = "(" + e.getErrorCode() 
					+ ":" + e.getErrorText() 
					+ ") 購買發生錯誤, 請重新再試";
			showAlert(msg); 
			myFinish(false, null);
		}
		
	}

}
