/*
 * Tests payment as the game asks for it. Each test that needs a member signs a fresh one in by
 * posting straight to the server, then calls DorneTorSdk.pay and builds the SDK activity from the
 * intent the game started. From there it drives either the web page through its JavaScript bridge
 * or the store flow through a started purchase intent. toGame answers the game with the request
 * intent that openPayment saved, and assertPaid reads the game's log for the last
 * nativePayCallback. After every test the server's rate and currency and the store approval switch
 * go back to their defaults.
 */
package com.dornetor.sdk.mof.fragment.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.google.util.IabHelper;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.syrevo.mof.Host;
import com.syrevo.mof.mof;
import com.syrevo.mof.sdk.dornetor.Constants;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;
import com.syrevo.mof.sdk.dornetor.PayInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Payment as the game asks for it after a login: DorneTorSdk.pay opens the SDK's payment screen,
 * the server's page pays on the web or through Google Play, and the result comes back to mof.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Server id used both for the player query in signIn and in PayInfo, so the server's order
	 * lines must name it.
	 */
	private static final String SERVER = "s1";

	private ActivityController<mof> game;
	private ActivityController<DornetorSdkActivity> sdk;
	/**
	 * Set by openPayment; toGame needs it to answer the game's request.
	 */
	private Intent request;
	/**
	 * Set only by signIn; tests that skip signIn leave it null.
	 */
	private String memberId;

	@Before
	public void startGame() throws Exception {
		Host.startServer();
		game = Robolectric.buildActivity(mof.class).setup();
	}

	@After
	public void leave() throws Exception {
		// Puts back the values the other tests expect: store purchases not approved, rate 2.5 and
		// currency TWD.
		IabHelper.setApprovePurchases(false);
		Host.setting("rate", "2.5");
		Host.setting("currency", "TWD");
		if (sdk != null) {
			sdk.pause().stop().destroy();
		}
		game.pause().stop().destroy();
	}

	@Test
	public void webPaymentReachesTheGame() throws Exception {
		signIn();
		// Set before the screen opens; the asserts after waitForPage check that the SDK stored
		// exactly these values while loading the page.
		Host.setting("rate", "2.55");
		Host.setting("currency", "HKD");
		WebView web = openPayment();
		View progress = sdk.get().findViewById(R.id.dornetor_payment_new_webview_progress_layout);
		// The progress layout already shows right after setup, before any page has loaded.
		assertEquals(View.VISIBLE, progress.getVisibility());
		String url = waitForPage(web);
		assertEquals("2.55", SDKUtils.getPayRate(sdk.get()));
		assertEquals("HKD", SDKUtils.getPayCurrency(sdk.get()));
		String orderNo = Uri.parse(url).getQueryParameter("orderNo");
		assertTrue(Host.serverSaid("order created orderNo=" + orderNo + " member=" + memberId + " server=" + SERVER + " method=web"));
		// Loading an address does not reveal the page: only onPageFinished swaps the progress view
		// for the web view.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());

		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertNotEquals(View.VISIBLE, progress.getVisibility());
		// Idling 21 seconds after the page finished leaves the timeout alert hidden, unlike the
		// timeout test where the page never finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(View.GONE, sdk.get().findViewById(R.id.dornetor_payment_new_webview_alert_layout).getVisibility());

		// The player pays for the first item on the page; the server's result page calls the bridge.
		String page = post(url, "itemCode=mof.gem.60");
		// Price 30 for mof.gem.60 comes from the server; the result intent and the game's callback
		// both repeat it.
		assertTrue(Host.serverSaid("order completed orderNo=" + orderNo + " item=mof.gem.60 price=30"));
		// Pulls the three bridge arguments out of the script in the returned page, so the call
		// below passes exactly what the server wrote.
		Matcher finish = Pattern.compile("ANDROID\\.mWebViewfinish\\(\"(.*?)\", \"(.*?)\", (\\d+)\\)").matcher(page);
		assertTrue(page, finish.find());
		bridge(web).mWebViewfinish(finish.group(1), finish.group(2), Integer.parseInt(finish.group(3)));

		assertTrue(sdk.get().isFinishing());
		Intent result = shadowOf(sdk.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(sdk.get()).getResultCode());
		assertEquals(30, result.getIntExtra("Price", 0));
		assertEquals(76, result.getIntExtra("VirtualAmount", 0)); // 30 x 2.55 = 76.5, truncated
		// Hands the SDK screen's result to the game, which is what logs nativePayCallback.
		toGame();
		assertPaid("price=30", "orderId=" + orderNo, "itemName=mof.gem.60", "currency=HKD", "virtualAmount=76");
	}

	@Test
	public void pageNotLoadedIn20SecondsShowsTimeoutWhoseButtonLeaves() throws Exception {
		signIn();
		long opening = SystemClock.uptimeMillis();
		WebView web = openPayment();
		long opened = SystemClock.uptimeMillis();
		waitForPage(web);
		View alertLayout = sdk.get().findViewById(R.id.dornetor_payment_new_webview_alert_layout);
		// 19.9 seconds counted from before openPayment, so this point is early even when setup
		// itself used up time.
		idleUntil(opening + 19900);
		assertEquals(View.GONE, alertLayout.getVisibility());
		assertEquals(View.VISIBLE, sdk.get().findViewById(R.id.dornetor_payment_new_webview_progress_layout).getVisibility());

		// Counted from after openPayment returned, so at least 20 seconds have passed since the
		// screen was set up, and the alert must show.
		idleUntil(opened + 20000);
		assertEquals(View.VISIBLE, alertLayout.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		// Only the start of the message is compared.
		assertTrue(alertText().startsWith("讀取超時"));
		Button leave = sdk.get().findViewById(R.id.dornetor_payment_new_webview_btn);
		assertEquals("退出", leave.getText().toString());
		leave.performClick();
		assertTrue(sdk.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sdk.get()).getResultCode());
		toGame();
		// A timed-out payment reaches the game only as a cancel, with no pay callback logged.
		assertFalse(Host.gameGot("nativePayCallback"));
	}

	@Test
	public void resultPagesShowTheirMessageAndBackAsksFirst() throws Exception {
		signIn();
		WebView web = loadedPaymentPage();
		String url = shadowOf(web).getLastLoadedUrl();
		Button button = sdk.get().findViewById(R.id.dornetor_payment_new_webview_btn);

		// The server's result page goes straight into processHTML, as the page's script would send
		// it; posting an item code completes an order.
		bridge(web).processHTML(post(url, "itemCode=mof.gem.300"));
		assertEquals("儲值成功", alertText());
		assertEquals("返回遊戲", button.getText().toString());
		assertEquals(View.GONE, web.getVisibility());

		// The same order again: the server's page says it was handled already.
		bridge(web).processHTML(post(url, ""));
		assertEquals("訂單已處理過", alertText());
		assertEquals("重新再試", button.getText().toString());
		// A page with no result in it leaves the last message and button text as they were.
		bridge(web).processHTML("<html><body>no result here</body></html>");
		assertEquals("訂單已處理過", alertText());

		// Back asks before leaving: the negative button keeps the screen open, and the positive
		// one finishes it as cancelled.
		sdk.get().onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確認離開儲值頁面", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dialog's dismissal and the finish it triggers run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(sdk.get().isFinishing());
		sdk.get().onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sdk.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sdk.get()).getResultCode());
		toGame();
		assertFalse(Host.gameGot("nativePayCallback"));
	}

	@Test
	public void paymentWithoutMemberIsRefused() throws Exception {
		// A saved member id of 0 and no signIn: the screen has to refuse on its own, show a toast
		// and finish.
		SDKUtils.saveInternalID(game.get(), "0");
		openPayment();
		// Waits instead of asserting at once, because the refusal does not have to happen during
		// setup.
		Host.waitFor("the screen to leave", () -> sdk.get().isFinishing());
		assertEquals("儲值頁面開啟失敗", ShadowToast.getTextOfLatestToast());
		toGame();
		assertFalse(Host.gameGot("nativePayCallback"));
	}

	@Test
	public void unpaidGooglePlayPurchaseReturnsToThePaymentPage() throws Exception {
		signIn();
		WebView web = loadedPaymentPage();
		// Arguments are item, phone, gender and price; the server's order line repeats each of
		// them.
		bridge(web).setPurchaseInfo("mof.gem.300", "0912345678", "M", "150");
		Intent store = waitForStore();
		// The store intent carries the order number as developerPayload, which ties the store
		// purchase to the server's order.
		String orderNo = store.getStringExtra("developerPayload");
		assertTrue(Host.serverSaid("order created orderNo=" + orderNo + " member=" + memberId + " server=" + SERVER
				+ " method=google_play item=mof.gem.300 price=150 phone=0912345678 gender=M"));

		// Store approval is off in this test, so the store's answer counts as an unpaid purchase.
		storeAnswers(store);
		// The failure is reported to the server as a message with the player id in brackets.
		Host.waitFor("the failure logged", () -> Host.serverSaid("mal message=[" + SDKUtils.getPlayerID(sdk.get()) + "] PurchaseFailed"));
		assertFalse(sdk.get().isFinishing());
		assertFalse(Host.serverSaid("order delivered orderNo=" + orderNo));
		// The Google fragment is gone and a new payment web view loads its page again.
		assertNull(sdk.get().getSupportFragmentManager().findFragmentByTag(GooglePaymentFragment.class.getSimpleName()));
		WebView again = sdk.get().findViewById(R.id.dornetor_payment_new_webview);
		assertNotNull(again);
		waitForPage(again);
		assertFalse(Host.gameGot("nativePayCallback"));

		// The Google page opened without the page's button goes back at once.
		sdk.get().toFragment(new GooglePaymentFragment());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("操作錯誤"));
		assertNull(sdk.get().getSupportFragmentManager().findFragmentByTag(GooglePaymentFragment.class.getSimpleName()));
		assertNotNull(sdk.get().getSupportFragmentManager().findFragmentByTag(WebViewPaymentFragment.class.getSimpleName()));
		// Also checks that no store screen was started for it.
		assertNull(shadowOf(sdk.get()).getNextStartedActivityForResult());
	}

	@Test
	public void approvedGooglePlayPurchaseReachesTheGame() throws Exception {
		// Set before anything opens, so the store's answer counts as paid.
		IabHelper.setApprovePurchases(true);
		signIn();
		WebView web = loadedPaymentPage();
		bridge(web).setPurchaseInfo("mof.gem.300", "", "M", "150");
		Intent store = waitForStore();
		String orderNo = store.getStringExtra("developerPayload");
		assertTrue(Host.serverSaid("order created orderNo=" + orderNo + " member=" + memberId + " server=" + SERVER + " method=google_play"));

		storeAnswers(store);
		Host.waitFor("the SDK screen to close", () -> sdk.get().isFinishing());
		assertTrue(Host.serverSaid("order delivered orderNo=" + orderNo + " item=mof.gem.300"));
		assertEquals(Activity.RESULT_OK, shadowOf(sdk.get()).getResultCode());
		toGame();
		// virtualAmount 375 is 150 x 2.5 at the default rate, and the currency is the default TWD.
		assertPaid("price=150", "orderId=" + orderNo, "itemName=mof.gem.300", "currency=TWD", "virtualAmount=375");
	}

	@Test
	public void orderStatusMessageShowsAsToast() throws Exception {
		// Needs no member or SDK screen; the message only has to reach a toast.
		DorneTorSdk.payReqOrderStatusDialog("訂單處理中");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("訂單處理中", ShadowToast.getTextOfLatestToast());
	}

	/** Leaves the state a login leaves: a member and its player on the server, their ids saved. */
	private void signIn() throws Exception {
		// nanoTime keeps the account unique across tests that share one server.
		String account = "pay" + System.nanoTime() + "@test.tw";
		String reply = post(SDKUtils.getApiURL(game.get()) + "rgst/mof.do", "client=pgmobile&timestamp=" + System.currentTimeMillis()
				+ "&account=" + URLEncoder.encode(account, "UTF-8") + "&password=pay12345&gender=M");
		// The member id comes from the JSON reply of the register call.
		memberId = new JSONObject(reply).getString("internalId");
		SDKUtils.saveInternalID(game.get(), memberId);
		reply = post(SDKUtils.getApiURL(game.get()) + "qplayer/mof.do", "client=pgmobile&timestamp=" + System.currentTimeMillis()
				+ "&internalId=" + memberId + "&serverId=" + SERVER);
		// Saving both ids where the SDK reads them gives pay a signed-in state without going
		// through the login screens.
		SDKUtils.savePlayerID(game.get(), new JSONObject(reply).getJSONObject("data").getString("playerId"));
	}

	/** The game's pay call; the host starts the SDK screen that mof asked for. */
	private WebView openPayment() {
		DorneTorSdk.pay(new PayInfo("role-7", SERVER));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		// The request code marks a payment start, not a login.
		assertEquals(Constants.RESULT_CODE_PURCHASE, started.requestCode);
		request = started.intent;
		sdk = Robolectric.buildActivity(DornetorSdkActivity.class, request).setup();
		return sdk.get().findViewById(R.id.dornetor_payment_new_webview);
	}

	private WebView loadedPaymentPage() throws Exception {
		WebView web = openPayment();
		// Reports the load as finished with its own address, so the web view is showing before the
		// test drives the page.
		shadowOf(web).getWebViewClient().onPageFinished(web, waitForPage(web));
		return web;
	}

	/** Waits for the page that ep names and for the stored rate; returns the page's address. */
	private String waitForPage(WebView web) throws Exception {
		// The returned address carries the orderNo query that the tests read.
		Host.waitFor("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null && SDKUtils.getPayRate(sdk.get()) != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	private Intent waitForStore() throws Exception {
		// peek leaves the start in place for getNext below; once getNext has taken it, a later
		// getNext returns null, which the Google-page check relies on.
		Host.waitFor("the store's purchase screen", () -> shadowOf(sdk.get()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(sdk.get()).getNextStartedActivityForResult();
		assertEquals("com.android.vending.billing.PURCHASE", started.intent.getAction());
		return started.intent;
	}

	/** The store's screen covers the SDK screen while the player decides, then answers. */
	private void storeAnswers(Intent store) {
		// Only pause and resume, not stop; the result arrives in between with an empty data
		// intent.
		sdk.pause();
		shadowOf(sdk.get()).receiveResult(store, Activity.RESULT_OK, new Intent());
		sdk.resume();
	}

	/** Runs the main looper with its clock moved on to the given uptime. */
	private static void idleUntil(long uptime) {
		// The duration is the gap to the target: at uptime 19900, a target of 20000 idles 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	private void toGame() {
		// Uses the SDK screen's current result code and intent, so it must run after the screen
		// set them.
		shadowOf(game.get()).receiveResult(request, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
	}

	private void assertPaid(String... values) {
		String line = null;
		// Keeps the last pay callback line, so each value is checked against the newest payment.
		for (String l : Host.gameLog()) {
			if (l.startsWith("nativePayCallback ")) {
				line = l;
			}
		}
		assertNotNull("no nativePayCallback in " + Host.gameLog(), line);
		for (String value : values) {
			assertTrue(line, line.contains(value));
		}
	}

	private String alertText() {
		return ((TextView) sdk.get().findViewById(R.id.dornetor_payment_new_webview_alert)).getText().toString();
	}

	private WebViewPaymentFragment.HtmlOutJavaScriptInterface bridge(WebView web) {
		// ANDROID is the name the page's script calls, as the mWebViewfinish pattern above shows.
		return (WebViewPaymentFragment.HtmlOutJavaScriptInterface) shadowOf(web).getJavascriptInterface("ANDROID");
	}

	/**
	 * Posts form data and returns the body; getInputStream throws an IOException on an error
	 * status, which fails the test.
	 */
	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
