/*
 * Robolectric tests of the SDK's Facebook, Google+, Google account and web-page logins, each
 * followed from SdkLogin.open to the result the game gets. Device Google accounts and their tokens
 * are added through the shadow AccountManager, and the server's answers are steered with
 * Host.setting. The web page is reached by swapping in DornetorLoginWebviewFragment; its
 * ANDROID_LOGIN bridge is then called directly, as page script would call it. assertShown commits
 * fragment transactions before looking a page up by tag. tearDown restores fbAppId from the
 * shipped settings.properties, so a changed value does not leak into the next test.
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

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.syrevo.mof.Host;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4, jobs 4-7: Facebook, Google+, the web login page and Google account login, from the
 * game's DorneTorSdk.login() to what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenIdLoginTest {
	/**
	 * Tokens are stored and looked up under this scope. setGoogleToken and the invalidation check
	 * must use the same string to refer to the same token.
	 */
	private static final String GOOGLE_SCOPE =
			"oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
	private final SdkLogin login = new SdkLogin();

	@After
	public void tearDown() throws Exception {
		login.close();
		// The shipped fbAppId is read back from the settings file rather than written out here, so
		// tearDown restores whatever the server starts with.
		Properties shipped = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/settings.properties"), StandardCharsets.UTF_8)) {
			shipped.load(r);
		}
		Host.setting("fbAppId", shipped.getProperty("fbAppId"));
	}

	@Test
	public void facebookLoginFetchesTheAppIdFirst() throws Exception {
		Host.startServer();
		// With fbAppId emptied, the expected result is the toast carrying code 600 and the return
		// to the login form.
		Host.setting("fbAppId", "");
		DornetorSdkActivity screen = login.open();

		// no app id at the server: the progress page, then the code and message, back on the form
		click(screen, R.id.dornetor_facebook_login_button);
		assertShown(screen, "ProgressFragment");
		Host.waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("600: 沒有 Facebook 應用程式編號", ShadowToast.getTextOfLatestToast());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("ProgressFragment"));
		assertShown(screen, "DornetorLoginFragment");
		// The failed attempt stores no app id, so the next click fetches it again.
		assertNull(SDKUtils.getFacebookAppId(screen));

		// with an app id the progress page fetches it, then Facebook signs the player in
		String appId = String.valueOf(System.nanoTime());
		Host.setting("fbAppId", appId);
		click(screen, R.id.dornetor_facebook_login_button);
		assertShown(screen, "ProgressFragment");
		Intent first = login.finishedWith(Activity.RESULT_OK);
		gameGotPlayerOf(first);
		assertEquals(appId, SDKUtils.getFacebookAppId(screen));
		assertTrue(Host.serverSaid("login facebook=" + appId + "."));

		// the next login, from a new SDK screen: the device's Facebook user is the same member
		String member = SDKUtils.getInternalID(screen);
		login.closeSdk();
		click(login.open(), R.id.dornetor_facebook_login_button);
		Intent again = login.finishedWith(Activity.RESULT_OK);
		gameGotPlayerOf(again);
		// The device's same Facebook user maps to the same member: both the stored internal ID and
		// the PlayerID extra repeat.
		assertEquals(member, SDKUtils.getInternalID(screen));
		assertEquals(first.getStringExtra("PlayerID"), again.getStringExtra("PlayerID"));
	}

	@Test
	public void googlePlusOffersTheDeviceAccountsToPick() throws Exception {
		DornetorSdkActivity screen = login.open();

		// no Google account on the device: nothing is offered, and the alert says so
		click(screen, R.id.dornetor_google_login_button);
		assertShown(screen, "GooglePlusAuthFragment");
		ListView list = (ListView) screen.findViewById(R.id.dornetor_googleplus_auth_list);
		// The pause gives the account lookup time to finish. With no accounts, the list never gets
		// an adapter.
		Host.settle(300);
		assertNull(list.getAdapter());
		// The no-account message appears and the progress hides, but the screen stays open.
		assertEquals("裝置上沒有 Google 帳號", ((TextView) screen.findViewById(R.id.dornetor_facebook_auth_alert)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_googleplus_auth_progress).getVisibility());
		assertFalse(screen.isFinishing());

		// back on the form with two accounts: the list offers both and the picked one signs in
		screen.onBackPressed();
		assertShown(screen, "DornetorLoginFragment");
		String first = "first" + System.nanoTime() + "@gmail.com", second = "second" + System.nanoTime() + "@gmail.com";
		addGoogleAccount(first);
		addGoogleAccount(second);
		click(screen, R.id.dornetor_google_login_button);
		assertShown(screen, "GooglePlusAuthFragment");
		ListView accounts = (ListView) screen.findViewById(R.id.dornetor_googleplus_auth_list);
		assertEquals(View.VISIBLE, accounts.getVisibility());
		assertEquals(2, accounts.getAdapter().getCount());
		// Picking the second account signs in only that one; the first never reaches the server.
		pick(accounts, second);
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		assertTrue(Host.serverSaid("login google=" + second + " id=" + SDKUtils.getInternalID(screen)));
		assertFalse(Host.serverSaid("google=" + first));
	}

	@Test
	public void googlePlusUsesTheOnlyAccountAtOnce() throws Exception {
		String account = "only" + System.nanoTime() + "@gmail.com";
		addGoogleAccount(account);
		DornetorSdkActivity screen = login.open();

		click(screen, R.id.dornetor_google_login_button);
		assertShown(screen, "GooglePlusAuthFragment");
		// With exactly one account, the list stays hidden and progress shows, because that account
		// is used without a pick.
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_googleplus_auth_list).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dornetor_googleplus_auth_progress).getVisibility());
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		String name = account.substring(0, account.indexOf('@'));
		assertTrue(Host.serverSaid("member created google=" + account + " id=" + SDKUtils.getInternalID(screen)
				+ " gender= name=" + name));
	}

	@Test
	public void webLoginPageSignsInThroughItsBridge() throws Exception {
		String account = "web" + System.nanoTime() + "@example.com";
		// Registering directly at the server returns JSON whose internalId field names the new
		// member.
		String internalId = new JSONObject(post("rgst/mof.do", "client=pgmobile&gender=M&password=secret1&account="
				+ URLEncoder.encode(account, "UTF-8"))).getString("internalId");
		DornetorSdkActivity screen = login.open();
		DornetorLoginJavaScriptInterface bridge = openWebLogin(screen);

		// the page's result, as the server wrote it, shows its dialog
		bridge.processHTML(post("page/login", "password=wrong1&account=" + URLEncoder.encode(account, "UTF-8")));
		assertEquals("重新再試", dialogMessage());
		String page = post("page/login", "password=secret1&account=" + URLEncoder.encode(account, "UTF-8"));
		// The page for a successful login embeds a doLogin call with the member's internal ID in
		// quotes.
		assertTrue(page.contains("doLogin(\"" + internalId + "\")"));
		bridge.processHTML(page);
		assertEquals("返回遊戲", dialogMessage());
		// The page fetched without a form shows no dialog, so the number of shown dialogs stays
		// the same.
		int shown = ShadowAlertDialog.getShownDialogs().size();
		bridge.processHTML(post("page/login", null));
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());

		// the page signs the member in
		bridge.doLogin(internalId);
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		assertEquals(internalId, SDKUtils.getInternalID(screen));
	}

	@Test
	public void webLoginPageOpensTheOpenIdLogins() throws Exception {
		Host.startServer();
		String appId = String.valueOf(System.nanoTime());
		Host.setting("fbAppId", appId);
		DornetorSdkActivity screen = login.open();

		// Google account login, and Back to the page (loaded again)
		openWebLogin(screen).doOpenIdLogin(2);
		assertShown(screen, "GoogleAuthFragment2");
		// Back returns to the web page, which loads again, so webLogin waits for the fresh load
		// before returning the bridge.
		screen.onBackPressed();
		DornetorLoginJavaScriptInterface bridge = webLogin(screen);

		// Facebook signs the player in
		Host.waitFor("the stored Facebook app id", () -> appId.equals(SDKUtils.getFacebookAppId(screen)));
		bridge.doOpenIdLogin(0);
		assertShown(screen, "FacebookAuthFragment");
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		assertTrue(Host.serverSaid("login facebook=" + appId + "."));

		// Google+ with the device's account, on the next login
		String account = "webplus" + System.nanoTime() + "@gmail.com";
		addGoogleAccount(account);
		login.closeSdk();
		DornetorSdkActivity next = login.open();
		openWebLogin(next).doOpenIdLogin(1);
		assertShown(next, "GooglePlusAuthFragment");
		gameGotPlayerOf(login.finishedWith(Activity.RESULT_OK));
		assertTrue(Host.serverSaid("login google=" + account + " id=" + SDKUtils.getInternalID(next)));
	}

	@Test
	public void googleAccountLoginReachesTheGameOrEndsInItsAlert() throws Exception {
		String noToken = "notoken" + System.nanoTime() + "@gmail.com", unknown = "unknown" + System.nanoTime() + "@gmail.com";
		String known = "known" + System.nanoTime() + "@gmail.com", token = "token" + System.nanoTime();
		addGoogleAccount(noToken);
		addGoogleAccount(unknown);
		addGoogleAccount(known);
		// The unknown account's token is not the one configured for the server's profile, while
		// the known account's token matches google.1.token.
		setGoogleToken(unknown, "unknown" + token);
		setGoogleToken(known, token);
		DornetorSdkActivity screen = login.open();
		// These settings give the server one Google profile: the known account with its token,
		// name and gender. The gender female is expected in the log as F.
		Host.setting("google.1.email", known);
		Host.setting("google.1.token", token);
		Host.setting("google.1.name", "Known Player");
		Host.setting("google.1.gender", "female");

		// no token for the account: the AccountManager's error
		openWebLogin(screen).doOpenIdLogin(2);
		assertShown(screen, "GoogleAuthFragment2");
		ListView list = (ListView) screen.findViewById(R.id.dornetor_google_auth_list);
		// All three device accounts are listed, whether or not they have a token.
		assertEquals(3, list.getAdapter().getCount());
		pick(list, noToken);
		assertEquals("登入錯誤, 請重新再試", googleAlert(screen));

		// the account's consent screen, declined: the login ends once, back on the page
		Intent consent = new Intent("consent");
		// The fragment starts an intent with request code 1001 and it is answered RESULT_CANCELED.
		// The test expects that to end the login with exactly one toast.
		screen.getSupportFragmentManager().findFragmentByTag("GoogleAuthFragment2").startActivityForResult(consent, 1001);
		login.returnResult(consent, Activity.RESULT_CANCELED);
		assertEquals("取消登入", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		// a token that Google's userinfo refuses: invalidated, and the alert
		webLogin(screen).doOpenIdLogin(2);
		assertShown(screen, "GoogleAuthFragment2");
		pick((ListView) screen.findViewById(R.id.dornetor_google_auth_list), unknown);
		// Code 102 comes with an empty message, and the refused token is gone from the
		// AccountManager for that account and scope.
		assertEquals("(102) ", googleAlert(screen));
		assertNull(AccountManager.get(screen).peekAuthToken(new Account(unknown, "com.google"), GOOGLE_SCOPE));
		assertFalse(screen.isFinishing());
		assertFalse(Host.gameGot("nativeLoginCallback"));

		// the known account signs in as its profile, and again on the next login as the same player
		screen.onBackPressed();
		webLogin(screen).doOpenIdLogin(2);
		assertShown(screen, "GoogleAuthFragment2");
		pick((ListView) screen.findViewById(R.id.dornetor_google_auth_list), known);
		Intent first = login.finishedWith(Activity.RESULT_OK);
		gameGotPlayerOf(first);
		String member = SDKUtils.getInternalID(screen);
		// The first sign-in creates the member with the profile's gender F and name, then logs the
		// login under the same id.
		assertTrue(Host.serverSaid("member created google=" + known + " id=" + member + " gender=F name=Known Player"));
		assertTrue(Host.serverSaid("login google=" + known + " id=" + member));
		login.closeSdk();
		DornetorSdkActivity next = login.open();
		openWebLogin(next).doOpenIdLogin(2);
		assertShown(next, "GoogleAuthFragment2");
		pick((ListView) next.findViewById(R.id.dornetor_google_auth_list), known);
		Intent again = login.finishedWith(Activity.RESULT_OK);
		gameGotPlayerOf(again);
		// A second login from a new screen with the same account gives the same PlayerID.
		assertEquals(first.getStringExtra("PlayerID"), again.getStringExtra("PlayerID"));
	}

	/** Shows the web login page in the SDK screen and returns its bridge. */
	private static DornetorLoginJavaScriptInterface openWebLogin(DornetorSdkActivity screen) throws Exception {
		// toFragment puts the web login page on screen directly instead of reaching it from the
		// form.
		screen.toFragment(new DornetorLoginWebviewFragment());
		return webLogin(screen);
	}

	/** The web login page loads the page that lsp names; returns the page's ANDROID_LOGIN bridge. */
	private static DornetorLoginJavaScriptInterface webLogin(DornetorSdkActivity screen) throws Exception {
		assertShown(screen, "DornetorLoginWebviewFragment");
		WebView web = (WebView) screen.findViewById(R.id.dornetor_login_webview);
		String url = SDKUtils.getApiURL(screen) + "page/login";
		// The test waits for the load of the API URL plus page/login, then reports it finished
		// itself, since Robolectric loads nothing. The page must then show and its progress hide.
		Host.waitFor("the login page", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.dornetor_login_webview_progress_layout).getVisibility());
		// This is the object registered with the WebView under the name ANDROID_LOGIN.
		return (DornetorLoginJavaScriptInterface) shadowOf(web).getJavascriptInterface("ANDROID_LOGIN");
	}

	/** Commits the pending page change alone (background answers stay queued) and checks the page. */
	private static void assertShown(DornetorSdkActivity screen, String page) {
		screen.getSupportFragmentManager().executePendingTransactions();
		Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(page);
		assertNotNull(page, fragment);
		// isVisible also needs the fragment added, not hidden and with a shown view, so a page
		// left in the back stack fails here.
		assertTrue(page, fragment.isVisible());
	}

	private static void setGoogleToken(String name, String token) {
		// The token is set under GOOGLE_SCOPE for an account of type com.google, the same key the
		// invalidation check reads.
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(new Account(name, "com.google"), GOOGLE_SCOPE, token);
	}

	private static void addGoogleAccount(String name) {
		// The shadow adds the account with type com.google so Google account lookups find it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by the account name they hold. performItemClick with a null view
			// still fires the list's item listener for that position.
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no list item " + name);
	}

	private static String googleAlert(DornetorSdkActivity screen) throws Exception {
		View alert = screen.findViewById(R.id.dornetor_google_auth_alert_layout);
		// The test waits until the alert layout shows, then checks that progress was hidden
		// alongside it.
		Host.waitFor("the Google login alert", () -> alert.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.dornetor_google_auth_progress).getVisibility());
		return ((TextView) screen.findViewById(R.id.dornetor_google_auth_alert)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		// The dialog is dismissed after reading, so none stays showing over the page for the next
		// step.
		dialog.dismiss();
		return message;
	}

	/** Posts a form (or GETs, without one) to the stand-in server, as the page or another device would. */
	private static String post(String path, String form) throws Exception {
		Host.startServer();
		HttpURLConnection c = (HttpURLConnection) new URL(SDKUtils.getApiURL(RuntimeEnvironment.getApplication()) + path).openConnection();
		// A null form skips setDoOutput, so the connection sends a GET; with a form it sends a
		// POST.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			// The whole body is read as UTF-8, and the try closes the stream.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
