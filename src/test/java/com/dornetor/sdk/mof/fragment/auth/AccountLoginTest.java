/*
 * Robolectric tests of the SDK's account login, signup and ad screens, driven through SdkLogin.
 * Each test opens a DornetorSdkActivity, types into the form fields and clicks. It then checks the
 * alert text, what the server logged through Host.serverSaid, and the result the game received.
 * Accounts are made unique with System.nanoTime so that runs never collide on the server. register
 * posts straight to the signup endpoint to create an account before the screen uses it. tearDown
 * closes the screens and empties adUrl, so only the test that sets it sees the ad page.
 */
package com.dornetor.sdk.mof.fragment.auth;

import static com.dornetor.sdk.mof.fragment.auth.SdkLogin.click;
import static com.dornetor.sdk.mof.fragment.auth.SdkLogin.gameGotPlayerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorLogoActivity;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.syrevo.mof.Host;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Issue 4, jobs 1-3: account login, signup and the ad page, from the game's DorneTorSdk.login() to
 * what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
	/**
	 * One SdkLogin per test instance owns the screens the test opens; tearDown closes it.
	 */
	private final SdkLogin login = new SdkLogin();

	@After
	public void tearDown() throws Exception {
		login.close();
		// adUrl is emptied after every test, so a value set by the ad test does not carry over.
		Host.setting("adUrl", "");
	}

	@Test
	public void accountLoginReachesTheGameAndIsRemembered() throws Exception {
		// nanoTime makes the address new on every run, so register always creates a fresh member.
		String account = "login" + System.nanoTime() + "@example.com";
		register(account, "secret1");
		DornetorSdkActivity screen = login.open();

		// the logo shows over the login form for 2 s, then leaves
		Intent logo = shadowOf(screen).getNextStartedActivity();
		assertEquals(DornetorLogoActivity.class.getName(), logo.getComponent().getClassName());
		Activity logoScreen = Robolectric.buildActivity(DornetorLogoActivity.class, logo).setup().get();
		assertNotNull(logoScreen.findViewById(R.id.dornetor_logo_img));
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("DornetorLoginFragment"));
		// 1900 ms leaves the logo screen open; 200 ms more, 2100 ms in all, passes the 2 s mark
		// and finishes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(logoScreen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(logoScreen.isFinishing());

		type(screen, R.id.dornetor_login_account, account);
		type(screen, R.id.dornetor_login_password, "secret1");
		click(screen, R.id.dornetor_login_login);
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		// The id in the server's login line must equal the internal ID the SDK stored for the
		// member.
		assertTrue(Host.serverSaid("login account=" + account + " id=" + SDKUtils.getInternalID(screen)));

		// the next login form shows the account
		login.closeSdk();
		screen = login.open();
		// A new screen opened after the SDK was closed shows the remembered account in the form.
		assertEquals(account, text(screen, R.id.dornetor_login_account));
	}

	@Test
	public void loginFormShowsEachCheckAndTheServersRefusal() throws Exception {
		String account = "wrong" + System.nanoTime() + "@example.com";
		register(account, "secret1");
		DornetorSdkActivity screen = login.open();

		// Each bad input is refused on the device: the alert shows and the progress stays hidden.
		// None of these checks reaches the server, as the serverSaid check below confirms.
		assertEquals("請輸入帳號", loginAlert(screen, "", "secret1"));
		assertEquals("Email 格式錯誤", loginAlert(screen, "player@example", "secret1"));
		assertEquals("Email 格式錯誤", loginAlert(screen, "player.example.com", "secret1"));
		assertEquals("請輸入密碼", loginAlert(screen, account, ""));
		assertEquals("密碼格式錯誤, 僅能輸入大小寫英文和數字", loginAlert(screen, account, "secret-1"));
		assertFalse(Host.serverSaid("login account=" + account));

		// The account field still holds the valid account from the last check above, so only the
		// password changes, to a wrong one.
		type(screen, R.id.dornetor_login_password, "secret2");
		click(screen, R.id.dornetor_login_login);
		// Server refusals begin with a parenthesised code, which tells them apart from the local
		// checks' messages.
		Host.waitFor("the server's refusal", () -> text(screen, R.id.dornetor_login_alert).startsWith("("));
		assertEquals("(301) 帳號或密碼錯誤", text(screen, R.id.dornetor_login_alert));
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_login_progress).getVisibility());
		assertFalse(screen.isFinishing());
		// A refused login stores no email on the device.
		assertNull(SDKUtils.getEmail(screen));
	}

	@Test
	public void leavingWithoutSigningInReenablesTheGameLogin() throws Exception {
		DornetorSdkActivity screen = login.open();
		screen.onBackPressed();
		// Back before signing in finishes with RESULT_CANCELED and no data, and the game's login
		// button is enabled again.
		assertNull(login.finishedWith(Activity.RESULT_CANCELED));
		assertTrue(Host.gameGot("nativeSetLoginUiBtnEnable true"));

		// leaving while the login is on its way: its answer comes to the closed screen and ends there
		String account = "leave" + System.nanoTime() + "@example.com";
		register(account, "secret1");
		login.closeSdk();
		screen = login.open();
		List<Runnable> sent = new ArrayList<Runnable>();
		// AsyncTask work is queued instead of run, so the screen can close before the login
		// request goes out. Running the queue afterwards sends the request.
		ShadowPausedAsyncTask.overrideExecutor(sent::add);
		type(screen, R.id.dornetor_login_account, account);
		type(screen, R.id.dornetor_login_password, "secret1");
		click(screen, R.id.dornetor_login_login);
		login.closeSdk();
		sent.forEach(Runnable::run);
		// The server sees the login, but the game gets no login callback because the screen was
		// already closed.
		Host.settle(200);
		assertTrue(Host.serverSaid("login account=" + account));
		assertFalse(Host.gameGot("nativeLoginCallback"));
	}

	@Test
	public void signupFromTheLoginLinkReachesTheGame() throws Exception {
		String account = "signup" + System.nanoTime() + "@example.com";
		DornetorSdkActivity screen = toSignup(login.open());
		signup(screen, account, "secret1", "secret1", R.id.dornetor_signup_female);
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		// The female radio button is expected to reach the server as gender=F.
		assertTrue(Host.serverSaid("member created account=" + account + " id=" + SDKUtils.getInternalID(screen) + " gender=F"));
	}

	@Test
	public void signupShowsEachCheckAndAnExistingAccount() throws Exception {
		String account = "taken" + System.nanoTime() + "@example.com";
		register(account, "secret1");
		DornetorSdkActivity screen = toSignup(login.open());
		int male = R.id.dornetor_signup_male;

		assertEquals("請輸入帳號", signupAlert(screen, "", "secret1", "secret1", male));
		assertEquals("Email 格式錯誤", signupAlert(screen, "someone@", "secret1", "secret1", male));
		assertEquals("請輸入密碼", signupAlert(screen, account, "", "secret1", male));
		assertEquals("請再次輸入密碼", signupAlert(screen, account, "secret1", "", male));
		assertEquals("密碼不一致, 請重新輸入", signupAlert(screen, account, "secret1", "secret2", male));
		// abc12 has 5 characters, one short of the 6 the length rule needs.
		assertEquals("密碼至少需要 6 字, 請重新輸入", signupAlert(screen, account, "abc12", "abc12", male));
		// The underscore breaks the letters-and-digits rule even though the length is fine.
		assertEquals("密碼格式錯誤, 僅能輸入大小寫英文和數字", signupAlert(screen, account, "secret_1", "secret_1", male));
		// Gender 0 makes signup leave the radio group cleared, so no gender is chosen.
		assertEquals("請選擇性別", signupAlert(screen, account, "secret1", "secret1", 0));

		signup(screen, account, "secret1", "secret1", male);
		Host.waitFor("the server's refusal", () -> text(screen, R.id.dornetor_signup_alert).startsWith("("));
		// The server refuses with code 402 because register already created this account.
		assertEquals("(402) 此帳號已經註冊過了", text(screen, R.id.dornetor_signup_alert));
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_signup_progress).getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void adPageComesBetweenLoginOrSignupAndTheGame() throws Exception {
		Host.startServer();
		// The relative path /ad/1 is expected to load as the API URL plus "ad/1", which closeAd
		// checks.
		Host.setting("adUrl", "/ad/1");
		String account = "ad" + System.nanoTime() + "@example.com";
		register(account, "secret1");

		DornetorSdkActivity screen = login.open();
		type(screen, R.id.dornetor_login_account, account);
		type(screen, R.id.dornetor_login_password, "secret1");
		click(screen, R.id.dornetor_login_login);
		closeAd(screen);

		String other = "ad2" + System.nanoTime() + "@example.com";
		login.closeSdk();
		screen = toSignup(login.open());
		signup(screen, other, "secret1", "secret1", R.id.dornetor_signup_male);
		closeAd(screen);
		// The signup must reach the server as a new member even with the ad page in between.
		assertTrue(Host.serverSaid("member created account=" + other + " id=" + SDKUtils.getInternalID(screen)));
	}

	/** The ad page shows the server's ad; Back stays on it; its close button signs in. */
	private void closeAd(DornetorSdkActivity screen) throws Exception {
		// Both must be present: the AdFragment by its tag, and its WebView in the layout.
		Host.waitFor("the ad page", () -> screen.getSupportFragmentManager().findFragmentByTag("AdFragment") != null
				&& screen.findViewById(R.id.dornetor_ad_webview) != null);
		WebView web = (WebView) screen.findViewById(R.id.dornetor_ad_webview);
		String adUrl = SDKUtils.getApiURL(screen) + "ad/1";
		assertEquals(adUrl, shadowOf(web).getLastLoadedUrl());
		View progress = screen.findViewById(R.id.dornetor_ad_progress_layout);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Robolectric loads no page, so the test calls onPageFinished itself; that must hide the
		// progress layout.
		shadowOf(web).getWebViewClient().onPageFinished(web, adUrl);
		assertEquals(View.GONE, progress.getVisibility());
		// Back is ignored on the ad page: after the looper runs, the screen is still open.
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());

		click(screen, R.id.dornetor_ad_close);
		// Only the close button finishes the screen with RESULT_OK and the player data the game
		// checks.
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
	}

	private DornetorSdkActivity toSignup(DornetorSdkActivity screen) {
		click(screen, R.id.dornetor_login_signup);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("DornetorSignupFragment"));
		return screen;
	}

	private String loginAlert(DornetorSdkActivity screen, String account, String password) {
		type(screen, R.id.dornetor_login_account, account);
		type(screen, R.id.dornetor_login_password, password);
		click(screen, R.id.dornetor_login_login);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dornetor_login_alert).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_login_progress).getVisibility());
		return text(screen, R.id.dornetor_login_alert);
	}

	private void signup(DornetorSdkActivity screen, String account, String password, String again, int gender) {
		type(screen, R.id.dornetor_signup_account, account);
		type(screen, R.id.dornetor_signup_password, password);
		type(screen, R.id.dornetor_signup_password2, again);
		((RadioGroup) screen.findViewById(R.id.dornetor_signup_male).getParent()).clearCheck();
		if (gender != 0) {
			// performClick checks the radio button the way a tap would.
			screen.findViewById(gender).performClick();
		}
		click(screen, R.id.dornetor_signup_signup);
	}

	private String signupAlert(DornetorSdkActivity screen, String account, String password, String again, int gender) {
		signup(screen, account, password, again, gender);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dornetor_signup_alert).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_signup_progress).getVisibility());
		return text(screen, R.id.dornetor_signup_alert);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Signs an account up at the stand-in server directly, as another device would. */
	private static void register(String account, String password) throws Exception {
		Host.startServer();
		// Only the account is URL-encoded. Passwords passed here must therefore contain no
		// characters that need encoding.
		String body = "client=pgmobile&gender=M&account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + password;
		URL url = new URL(SDKUtils.getApiURL(RuntimeEnvironment.getApplication()) + "rgst/mof.do");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// Reading and closing the body completes the exchange.
		c.getInputStream().close();
		// The space after the account ends it in the log line, so this account cannot match a
		// longer one that starts the same way.
		Host.waitFor("the member", () -> Host.serverSaid("member created account=" + account + " "));
	}
}
