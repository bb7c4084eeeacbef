/*
 * Drives the game activity and the SDK's login screen under Robolectric against a local server
 * process, and checks three things: what the server logs, what the game is told, and what lands in
 * preferences. Before each test the server is started through Host and the shipped settings are
 * loaded into a Properties copy. Tests that change server settings through Host.setting rely on
 * restore to write the TOUCHED keys back afterwards. The helpers must run in order: startTheGame
 * comes before openSdkScreen, and openSdkScreen records the request intent that signUp later hands
 * back to the game as its result.
 */
package com.dornetor.sdk.pgbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.syrevo.mof.Host;
import com.syrevo.mof.mof;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;

import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Dornetor API jobs of issue 3, from the game's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DornetorApiTest {
	/**
	 * Every key a test passes to Host.setting must be listed here, or its changed value carries
	 * into later tests, because the server keeps reading the same settings file for the whole JVM.
	 */
	private static final String[] TOUCHED = { "update.pending", "fbAppId", "googleAppId" };
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Loaded fresh before each test from the file the server was started with, so it holds the
	 * values restore writes back and the fbAppId and googleAppId the tests expect.
	 */
	private final Properties shipped = new Properties();
	private ActivityController<mof> game;
	private Intent sdkRequest;
	private String account;
	/**
	 * Every SDK screen opened by openSdkScreen, in order; close removes entries, and restore
	 * closes whatever a failed test left open.
	 */
	private final List<ActivityController<DornetorSdkActivity>> screens = new ArrayList<ActivityController<DornetorSdkActivity>>();

	@Before
	public void startServer() throws Exception {
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/settings.properties"), StandardCharsets.UTF_8)) {
			shipped.load(r);
		}
		// Only the first call in the JVM starts a process; later tests reuse the running server.
		Host.startServer();
	}

	@After
	public void restore() throws Exception {
		// close removes the screen it is given, so taking index 0 each time empties the list
		// without modifying it during iteration.
		while (!screens.isEmpty()) {
			close(screens.get(0));
		}
		// game stays null in tests that never start it, such as the referrer test.
		if (game != null) {
			game.pause().stop().destroy();
		}
		for (String key : TOUCHED) {
			// Writes the shipped value back into the server's settings file even when the test
			// left that key unchanged.
			Host.setting(key, shipped.getProperty(key));
		}
	}

	@Test
	public void gameStartOffersAPendingUpdateInTheStore() throws Exception {
		// A first run with the shipped settings must show no dialog; settle keeps the looper
		// running for 1.5 s so a late reply would have had time to raise one.
		ActivityController<mof> upToDate = Robolectric.buildActivity(mof.class).create();
		Host.settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		upToDate.destroy();

		// With update.pending set, a second run must raise the update dialog; this run is kept in
		// game so restore tears it down.
		Host.setting("update.pending", "true");
		game = Robolectric.buildActivity(mof.class).create().start().resume();
		Host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click handler run and start the store activity before the next started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.syrevo.yan1.mof.fanti.dornetor"
				+ "&referrer=utm_source%3DUpdate%26utm_medium%3D1.0", store.getDataString());
	}

	@Test
	public void levelCompleteIsReportedToTapjoyAndTheServer() throws Exception {
		startTheGame();
		String id = signUp();

		// Each call must reach the server as a record for the signed-up member's id with its
		// server name, and the test expects one actionComplete line under the Tapjoy tag per call,
		// hence 2.
		DorneTorSdk.cpaLVComplete("s7");
		Host.waitFor("the CPA record", () -> Host.serverSaid("ncr internalId=" + id + " server=s7"));
		DorneTorSdk.createRole("s8");
		Host.waitFor("the CPA record", () -> Host.serverSaid("ncr internalId=" + id + " server=s8"));
		int actions = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) {
			actions += item.msg.startsWith("actionComplete") ? 1 : 0;
		}
		assertEquals(2, actions);
	}

	@Test
	public void firstSdkScreenStoresTheFacebookAndGoogleIdsAndLaterOnesDoNotAsk() throws Exception {
		startTheGame();
		// The ids the first screen should fetch are the shipped ones, read before any setting is
		// changed.
		String fbAppId = shipped.getProperty("fbAppId"), googleKey = shipped.getProperty("googleAppId");
		ActivityController<DornetorSdkActivity> first = openSdkScreen();
		// The ids are fetched in the background, so the test waits until both are stored before
		// comparing them.
		Host.waitFor("both ids stored",
				() -> SDKUtils.getFacebookAppId(app) != null && SDKUtils.getGoogleInAppId(app) != null);
		assertEquals(fbAppId, SDKUtils.getFacebookAppId(app));
		assertEquals(googleKey, SDKUtils.getGoogleInAppId(app));
		assertEquals("publishInstallAsync " + fbAppId, ShadowLog.getLogsForTag("Facebook").get(0).msg);
		close(first);

		// After the server's ids change, a second screen must fetch nothing: after 1.5 s the
		// stored ids and the single Facebook log line are still those from the first screen.
		Host.setting("fbAppId", "999");
		Host.setting("googleAppId", "another-key");
		ActivityController<DornetorSdkActivity> later = openSdkScreen();
		Host.settle(1500);
		assertEquals(fbAppId, SDKUtils.getFacebookAppId(app));
		assertEquals(googleKey, SDKUtils.getGoogleInAppId(app));
		assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());
		close(later);
	}

	@Test
	public void refusedRepliesReachOnFailureWithTheServersCodeAndMessage() throws Exception {
		startTheGame();
		// Array slots let the anonymous subclasses hand back their exceptions, since captured
		// locals must be effectively final; slot 0 is the key task and slot 1 the CPA task.
		final ApiException[] failure = new ApiException[2];
		Host.setting("googleAppId", "");
		new DornetorSdkActivity.GoogleInAppIdTask(app) {
			@Override
			protected void onFailure(ApiException e) {
				failure[0] = e;
			}
		}.execute();
		// No member is signed up in this test, and the asserts below expect the server to refuse
		// the record with code 202.
		new DornetorSdkActivity.CPACompleteTask(game.get(), "s9") {
			@Override
			protected void onFailure(ApiException e) {
				failure[1] = e;
			}
		}.execute();
		Host.waitFor("both refusals", () -> failure[0] != null && failure[1] != null);
		assertEquals(601, failure[0].getErrorCode());
		assertEquals("沒有 Google 金鑰", failure[0].getErrorText());
		assertNull(SDKUtils.getGoogleInAppId(app));
		assertEquals(202, failure[1].getErrorCode());
		assertEquals("請先登入會員", failure[1].getErrorText());
		// No record for s9 may appear; serverSaid spends its full three seconds looking before it
		// returns false.
		assertFalse(Host.serverSaid("server=s9"));

		// nothing was stored, so the first SDK screen asks again
		Host.setting("googleAppId", shipped.getProperty("googleAppId"));
		openSdkScreen();
		Host.waitFor("the Google key", () -> SDKUtils.getGoogleInAppId(app) != null);
		assertEquals(shipped.getProperty("googleAppId"), SDKUtils.getGoogleInAppId(app));
	}

	@Test
	public void clientLogLinesReachTheServerOrFailWithTheNetworkText() throws Exception {
		startTheGame();
		// nanoTime makes the line unique, so output from an earlier test in the shared server log
		// cannot satisfy the wait.
		String line = "t1 log line " + System.nanoTime();
		new DornetorSdkActivity.UpdateLogTask(game.get(), line).execute();
		Host.waitFor("the log line", () -> Host.serverSaid("mal message=" + line));

		final int closedPort;
		// Binding to port 0 takes a free port, and closing the socket at once leaves nothing
		// listening there, so the overridden URL below fails to connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		final ApiException[] failure = new ApiException[1];
		new DornetorSdkActivity.UpdateLogTask(game.get(), "lost " + line) {
			@Override
			protected String getApiURL() {
				return "http://127.0.0.1:" + closedPort + "/mal/mof.do";
			}

			@Override
			protected void onFailure(ApiException e) {
				failure[0] = e;
			}
		}.execute();
		Host.waitFor("the network failure", () -> failure[0] != null);
		// A refused connection gives EC_NETWORK_ERROR with the client's fixed network text, not a
		// server code.
		assertEquals(ApiException.EC_NETWORK_ERROR, failure[0].getErrorCode());
		assertEquals("網路發生錯誤, 請確認網路連線正常後再重試", failure[0].getErrorText());
	}

	@Test
	public void installReferrerBroadcastIsStored() {
		// A referrer broadcast without the referrer extra must store nothing; the next one stores
		// the extra exactly as sent, still URL-encoded.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SDKUtils.getReferer(app));

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=t1%26x"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=t1%26x", SDKUtils.getReferer(app));
	}

	@Test
	public void memberIdIsStoredEncryptedAndLogoutStoresZero() throws Exception {
		startTheGame();
		String id = signUp();
		// Read straight from preferences to see the stored form, which must neither equal nor
		// contain the plain id that SDKUtils.getInternalID gave signUp.
		String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("InternalId", null);
		// The trailing space keeps a longer id that merely starts with this one from matching.
		assertTrue(Host.serverSaid("member created account=" + account + " id=" + id + " "));
		assertNotEquals(id, stored);
		assertFalse(stored.contains(id));

		DorneTorSdk.logout();
		// After logout the stored value is the plain string 0 rather than an encoded form, and the
		// game must also hear nativeLogoutCallback.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("InternalId", null));
		assertEquals("0", SDKUtils.getInternalID(app));
		assertTrue(Host.gameGot("nativeLogoutCallback"));
	}

	private void startTheGame() {
		// Unlike the update test's runs, this also drives postCreate, so the game finishes its
		// start before any SDK call.
		game = Robolectric.buildActivity(mof.class).create().start().postCreate(null).resume();
	}

	/** DorneTorSdk.login() as the game calls it: the SDK screen that the game then starts. */
	private ActivityController<DornetorSdkActivity> openSdkScreen() {
		DorneTorSdk.login();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not launch the requested screen itself; the test takes the intent the
		// game started for a result, keeps it for signUp to answer, and builds the activity from
		// it.
		sdkRequest = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		screens.add(Robolectric.buildActivity(DornetorSdkActivity.class, sdkRequest).setup());
		return screens.get(screens.size() - 1);
	}

	private void close(ActivityController<DornetorSdkActivity> screen) {
		screens.remove(screen);
		screen.pause().stop().destroy();
	}

	/** Signs up a new member on the SDK screen and hands the result to the game; returns the member id. */
	private String signUp() throws Exception {
		ActivityController<DornetorSdkActivity> sdk = openSdkScreen();
		Activity screen = sdk.get();
		// The sign-up fields are only looked up after this click and idle have switched the screen
		// to its sign-up form.
		screen.findViewById(R.id.dornetor_login_signup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) screen.findViewById(R.id.dornetor_signup_account)).setText(account = "t1." + System.nanoTime() + "@example.com");
		((TextView) screen.findViewById(R.id.dornetor_signup_password)).setText("secret1");
		((TextView) screen.findViewById(R.id.dornetor_signup_password2)).setText("secret1");
		((RadioButton) screen.findViewById(R.id.dornetor_signup_male)).setChecked(true);
		screen.findViewById(R.id.dornetor_signup_signup).performClick();
		// The screen finishes once the server accepts the sign-up, and by then it has set the
		// result read below.
		Host.waitFor("the sign-up", screen::isFinishing);
		ShadowActivity result = shadowOf(screen);
		// The game does not get the screen's result on its own here, so it is delivered by hand
		// before the screen is destroyed; nativeLoginCallback depends on it.
		shadowOf(game.get()).receiveResult(sdkRequest, result.getResultCode(), result.getResultIntent());
		close(sdk);
		assertTrue(Host.gameGot("nativeLoginCallback"));
		return SDKUtils.getInternalID(app);
	}
}
