/*
 * Hosts the SDK's auth and payment screens as fragments in one landscape container, picking the
 * first screen from the "Page" intent extra and finishing at once for any other value. On create
 * it also starts background API tasks that fetch and store a Facebook app id and a Google in-app
 * key when none is stored yet. Screens switch through toFragment, which tags each fragment with
 * its class's simple name, and onBackPressed and onActivityResult look fragments up by that tag.
 * Results go back to the caller through myAuthFinish or myFinish, which set the state's value as
 * the result code and finish. The static DornetorSDK.IS_LOGIN flag is shared across instances and
 * released only by the instance that set it.
 */
package com.dornetor.sdk.mof;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.dornetor.sdk.mof.core.DornetorSdkCore;
import com.dornetor.sdk.mof.fragment.auth.AdFragment;
import com.dornetor.sdk.mof.fragment.auth.FacebookAuthFragment;
import com.dornetor.sdk.mof.fragment.auth.GooglePlusAuthFragment;
import com.dornetor.sdk.mof.fragment.auth.ProgressFragment;
import com.dornetor.sdk.mof.fragment.auth.DornetorLoginFragment;
import com.dornetor.sdk.mof.fragment.auth.DornetorSignupFragment;
import com.dornetor.sdk.mof.fragment.payment.GooglePaymentFragment;
import com.dornetor.sdk.mof.fragment.payment.WebViewPaymentFragment;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.CPACompleteResultVO;
import com.dornetor.sdk.pgbase.data.FacebookAppIdResultVO;
import com.dornetor.sdk.pgbase.data.GoogleInAppKeyResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorSdkActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = DornetorSdkActivity.class.getSimpleName();

	/**
	 * Intent extra key read in onCreate; its value is compared with EXTRA_PAGE_AUTH or
	 * EXTRA_PAGE_PAYMENT, and anything else, or a missing value, finishes the activity.
	 */
	static final String EXTRA_PAGE = "Page";
	static final String EXTRA_PAGE_AUTH = "Auth";
	static final String EXTRA_PAGE_PAYMENT = "Payment";

	/**
	 * Same naming rule as toFragment's tags, so a ProgressFragment shown either way can be found
	 * under one tag.
	 */
	private final static String TAG_PROGRESS = ProgressFragment.class.getSimpleName();

	/**
	 * A payment screen leaves this false, so destroying it never releases the login guard held by
	 * another screen.
	 */
	private boolean mIsLoginScreen = false; // this screen set IS_LOGIN, and clears it

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化thirdparty
		DornetorSdkCore.initThirdParty(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		final Window window = getWindow();
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows behind
		// it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dornetor_home);
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// The launching intent is expected to carry extras holding the Page value.
		Bundle bundle = getIntent().getExtras();
		String openURL = bundle.getString(EXTRA_PAGE);

		// Auth opens only while no other auth screen is up. IS_LOGIN is set here and cleared in
		// this screen's onDestroy, so a second auth launch falls through to finish(). Payment has no
		// such guard.
		if (EXTRA_PAGE_AUTH.equals(openURL) && !DornetorSDK.IS_LOGIN) {
			DornetorSDK.IS_LOGIN = true;
			mIsLoginScreen = true;
			Fragment fragment = new DornetorLoginFragment();
			// The first screen is not put on the back stack, so back with an empty stack leaves
			// the activity.
			toFragment(fragment, false);
		} else if (EXTRA_PAGE_PAYMENT.equals(openURL)) {
			Fragment fragment = new WebViewPaymentFragment();
			toFragment(fragment, false); 
		} else {
			finish();
			// Returning here skips the key fetches and the logo screen for rejected launches.
			return;
		}
		// The fetch runs only when nothing is stored, and the task gets the application context.
		String fbAppId = SDKUtils.getFacebookAppId(this.getApplicationContext());
		if (TextUtils.isEmpty(fbAppId)) {
			new FacebookAppIdTask(this.getApplicationContext()).execute();
		}

		String googleInAppId = SDKUtils.getGoogleInAppId(this.getApplicationContext());
		if (TextUtils.isEmpty(googleInAppId)) {
			new GoogleInAppIdTask(this.getApplicationContext()).execute();
		}

        // The logo activity is started after the login fragment is committed, so it covers the
        // login screen with a fade.
        if (EXTRA_PAGE_AUTH.equals(openURL)){
            Intent i = new Intent(this, DornetorLogoActivity.class);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        }
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each onStart session is closed by the onEndSession call in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Google Analytics 
		try {
		  // A NullPointerException from the tracker is swallowed so analytics problems never stop
		  // the screen from starting.
		  EasyTracker tracker = EasyTracker.getInstance(getApplicationContext());

		  tracker.activityStart(this);
		} catch(NullPointerException ignored) {
		  // tracking is optional
		} 
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
		// Google Analytics 
		try {
		  EasyTracker tracker = EasyTracker.getInstance(getApplicationContext());

		  tracker.activityStop(this);
		} catch(NullPointerException ignored) {
		  // tracking is optional
		} 
	}

	@Override
	public void onPause() {
		super.onPause();
		// The SDK widget is hidden while paused and shown again in onResume.
		DornetorSDK.hidePGWidget(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mIsLoginScreen) {
			DornetorSDK.IS_LOGIN = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DornetorSDK.showPGWidget(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Found by the class-simple-name tag that toFragment gives every fragment it shows.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(GooglePaymentFragment.class.getSimpleName());

		// Google+ sign-in result
		if (requestCode == GooglePlusAuthFragment.REQUEST_CODE_RESOLVE_ERR) {
			Fragment googlePlusAuthFragment = new GooglePlusAuthFragment();
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Google+ 認證失敗", Toast.LENGTH_LONG).show();
				// A cancelled sign-in drops the stored Google+ account.
				DornetorSDK.GOOGLE_PLUS_ACCOUNT = null;
			} else if (resultCode == RESULT_OK) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("plus_account", DornetorSDK.GOOGLE_PLUS_ACCOUNT);
				googlePlusAuthFragment.setArguments(bundle);
			}
		} else {
			// Other request codes go to the framework, which passes them on to the fragments.
			super.onActivityResult(requestCode, resultCode, data);
		}

        // A present payment fragment receives every result, including the 9000 sign-in code
        // handled above; without one, the 9000 code goes to the fragments here.
        if (fragment != null) {
            GooglePaymentFragment googleFragment = (GooglePaymentFragment) fragment;
            googleFragment.onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == GooglePlusAuthFragment.REQUEST_CODE_RESOLVE_ERR) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Requests the Facebook app id with client, timestamp and a signature. On success the id is
	 * stored; otherwise an ApiException is thrown. Its onSuccess and onFailure do nothing, so
	 * background callers get no UI reaction.
	 */
	public static class FacebookAppIdTask extends BaseApiAsyncTask {

		public FacebookAppIdTask(Context context) {
			super(context);
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			// The millisecond timestamp is both sent and signed, so each request carries a
			// different sig.
			final String timestamp = String.valueOf(System.currentTimeMillis());
			final String sig = toSIG("pgmobile", timestamp, ConvertUtils.doReverse("YOUR_CLIENT_HASH_SEED"));
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("timestamp", timestamp));
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "qfbapp/" + "mof" + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			FacebookAppIdResultVO resultVo = FacebookAppIdResultVO.fromJson_2(responseString);
			if (resultVo.isSuccess()) {
				SDKUtils.saveFacebookAppId(getContext(), resultVo.getFbAppId());
			} else {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
            // Reached only on success, since a failed result throws first.
            Settings.publishInstallAsync(getContext(), resultVo.getFbAppId());
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException exception) {

		}

	}


	/**
	 * Inner, not static, so it can reach this activity's fragment manager. It covers the screen
	 * with a progress fragment on its own back stack entry, and both outcomes pop that entry
	 * before going on.
	 */
	private class FacebookAuthTask extends FacebookAppIdTask {

		public FacebookAuthTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.container, new ProgressFragment(), TAG_PROGRESS);
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			trans.addToBackStack(null);
			trans.commitAllowingStateLoss();
		}

		@Override
		protected void onSuccess() {
			getSupportFragmentManager().popBackStack();
			// Calls toFacebookLoginFragment again, which should now find the stored id and show
			// FacebookAuthFragment.
			toFacebookLoginFragment();
		}

		@Override
		protected void onFailure(ApiException exception) {
			getSupportFragmentManager().popBackStack();
			Toast.makeText(getApplicationContext(),
					exception.getErrorCode() + ": " + exception.getErrorText(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Opens Facebook login right away when an app id is stored; otherwise it fetches the id first
	 * through FacebookAuthTask.
	 */
	public void toFacebookLoginFragment() {
		String fbAppId = SDKUtils.getFacebookAppId(getApplicationContext());
		if (TextUtils.isEmpty(fbAppId)) {
			new FacebookAuthTask(getApplicationContext()).execute();
		} else {
			Fragment fragment = new FacebookAuthFragment();
			toFragment(fragment);
		}
	}

	/**
	 * Returns the names of the device's Google accounts in AccountManager order, or an empty array
	 * when there are none.
	 */
	public static String[] getAccountNames(Context context) {
		AccountManager mAccountManager = AccountManager.get(context);
		Account[] accounts = mAccountManager.getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	/**
	 * Sends one log message to the server. Here the signature covers the message instead of a
	 * timestamp, and any result code other than 1 counts as failure.
	 */
	public static class UpdateLogTask extends BaseApiAsyncTask {
		private String mLog;

		public UpdateLogTask(Context context, String log) {
			super(context);
			mLog = log;
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			final String message = mLog;
			final String sig = toSIG("pgmobile", message, ConvertUtils.doReverse("YOUR_CLIENT_HASH_SEED"));
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("message", message));
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "mal/" + "mof" + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseResultVO resultVo = BaseResultVO.fromJson(responseString);
			if (resultVo.getCode() != 1) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException exception) {

		}

	}

	@Override
	public void onBackPressed() {
		// Both look-ups depend on the tags set by toFragment.
		Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(WebViewPaymentFragment.class.getSimpleName());
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdFragment.class.getSimpleName());

		// Back does nothing on the ad page. On the payment page it asks for confirmation.
		if (fragment != null || webViewFragment != null) {
			// back is ignored on the ad page; the payment page asks for confirmation
			if (webViewFragment != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setMessage("確認離開儲值頁面").setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						      // Finishing without setResult leaves the default result,
						      // RESULT_CANCELED.
						      finish();
					   }
					});
				 alert.setNegativeButton("取消",
						 new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							   }
							});
				 AlertDialog alert11 = alert.create();
					alert11.show();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	/**
	 * Pushed onto the back stack, so back returns to the previous screen.
	 */
	public void toDornetorSignupFragment() {
		DornetorSignupFragment dornetorSignupFragment = new DornetorSignupFragment();
		toFragment(dornetorSignupFragment);
	}

    /**
     * Uses add instead of replace, so the screen underneath stays, and popping this entry removes
     * only the progress overlay.
     */
    public void toProgressFragment() {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.container, new ProgressFragment(), TAG_PROGRESS);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trans.addToBackStack(null);
        trans.commitAllowingStateLoss();
    }

	public void toFragment(Fragment fragment) {
		toFragment(fragment, true);
	}
	
	/**
	 * Every variant ends in the three-argument overload, whose sureToShow argument does not change
	 * the transaction.
	 */
	public void toFragment(Fragment fragment, boolean addToBackStack) {
		toFragment(fragment, addToBackStack, true);
	}

	public void toFragment(Fragment fragment, boolean addToBackStack, boolean sureToShow) {
		final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (addToBackStack) {
			trans.addToBackStack(null);
		}
		// commitAllowingStateLoss avoids the exception a commit throws after onSaveInstanceState,
		// at the cost of possibly losing this change if the activity is recreated.
		trans.commitAllowingStateLoss();
	}

    // 驗證結果回傳給遊戲
	public void myAuthFinish(Consts.State state, Intent i) {
		// The state's value becomes the result code, and the intent may be null when there is
		// nothing to return.
		setResult(state.getValue(), i);

		finish();
	}


	/**
	 * Reports a completed CPA for this device's internal id and the given game server code. It
	 * sends no signature, and a failed result throws ApiException into empty callbacks.
	 */
	public static class CPACompleteTask extends BaseApiAsyncTask {
		private String gameCode;

		public CPACompleteTask(Context context, String gameServerCode) {
			super(context);
			gameCode = gameServerCode;

		}

		@Override
		protected List<Pair<String, String>> getParameters() {

			String internalID = SDKUtils.getInternalID(getContext());

			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("internalId", internalID));
			result.add(Pair.create("gameServerCode2", gameCode));

			return result;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "ncr/" + "mof" + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			CPACompleteResultVO resultVo = CPACompleteResultVO.fromJson_2(responseString);
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException exception) {

		}

	}

	/**
	 * Works like FacebookAppIdTask, with the same signed parameters, but stores a Google in-app
	 * key and does not publish an install.
	 */
	public static class GoogleInAppIdTask extends BaseApiAsyncTask {

		public GoogleInAppIdTask(Context context) {
			super(context);
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			final String timestamp = String.valueOf(System.currentTimeMillis());
			final String sig = toSIG("pgmobile", timestamp, ConvertUtils.doReverse("YOUR_CLIENT_HASH_SEED"));
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("timestamp", timestamp));
			result.add(Pair.create("sig", sig));
			return result;
		}
		
		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "qgpkey/" + "mof" + ".do";
		}
		
		@Override
		protected void onResponse(String responseString) throws Exception {
			GoogleInAppKeyResultVO resultVo = GoogleInAppKeyResultVO.fromJson_2(responseString);
			if (resultVo.isSuccess()) {
				SDKUtils.saveGoogleInAppId(getContext(), resultVo.getGoogleAppId());
			} else {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException exception) {

		}

	}

	// 付費完成回傳給遊戲
	public void myFinish(Consts.State state, PurchaseInfo info) {
		Intent i = null;
		// The stored pay rate must parse as a double, or NumberFormatException stops this before
		// any result is set.
		double rate = Double.parseDouble(SDKUtils.getPayRate(this));

		if (Consts.State.Success.equals(state)){
			i = new Intent();
			i.putExtra("Price", info.getPrice());
			i.putExtra("OrderId", info.getOrderNo());
			i.putExtra("ItemName", info.getItemCode());

			i.putExtra("Currency", SDKUtils.getPayCurrency(this));
			// The cast truncates toward zero. A price of 150 at rate 2.5 gives 375, and 1.99 at
			// rate 10 gives 19.9, stored as 19.
			i.putExtra("VirtualAmount", (int) (info.getPrice() * rate));
		} else {
			// Any state other than Success shows a cancel toast and returns a null intent with the
			// state's code.
			Toast.makeText(getApplicationContext(), "取消購買",  Toast.LENGTH_SHORT).show();
		}
		setResult(state.getValue(), i);
		finish();

	}

}
