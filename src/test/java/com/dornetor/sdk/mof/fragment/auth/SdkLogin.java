/*
 * Drives one login from the game's side for the login tests. open starts the server, builds the
 * game activity once, calls DorneTorSdk.login and builds the SDK activity from the intent the game
 * started for a result. returnResult, closeSdk and finishedWith then act on that SDK activity, so
 * open has to run first. finishedWith hands the SDK activity's result back to the game with the
 * same intent.
 */
package com.dornetor.sdk.mof.fragment.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.syrevo.mof.Host;
import com.syrevo.mof.mof;
import com.syrevo.mof.sdk.dornetor.Constants;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's login as its host runs it for the login tests: mof asks DorneTorSdk.login(), the host
 * starts the SDK screen that mof named, and hands that screen's result back to mof.
 */
final class SdkLogin {
	/**
	 * Built by the first open and reused by later opens, so one game activity can run several
	 * logins in a row.
	 */
	private ActivityController<mof> game;
	private ActivityController<DornetorSdkActivity> sdk;
	/**
	 * The intent the game started the SDK screen with; finishedWith passes it back as the request
	 * so the game can match the result to its login request.
	 */
	private Intent started;

	/** The game asks for login; the host starts the SDK screen it named. */
	DornetorSdkActivity open() throws Exception {
		Host.startServer();
		if (game == null) {
			game = Robolectric.buildActivity(mof.class).setup();
		}
		DorneTorSdk.login();
		// Runs the main-looper work that login posted, so the game's startActivityForResult has
		// already happened when its shadow is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult forResult = shadowOf(game.get()).getNextStartedActivityForResult();
		// The request code tells a login start apart from a payment start, which uses
		// Constants.RESULT_CODE_PURCHASE.
		assertEquals(Constants.RESULT_CODE_LOGIN, forResult.requestCode);
		started = forResult.intent;
		sdk = Robolectric.buildActivity(DornetorSdkActivity.class, started).setup();
		return sdk.get();
	}

	/**
	 * Takes the SDK screen through pause, stop and destroy and then forgets it, so a second call,
	 * or close after this, leaves it alone.
	 */
	void closeSdk() {
		if (sdk != null) {
			sdk.pause().stop().destroy();
			sdk = null;
		}
	}

	/** Closes the SDK screen and the game. */
	void close() {
		closeSdk();
		if (game != null) {
			game.pause().stop().destroy();
		}
	}

	/** A screen that the SDK screen started covers it, then hands it this result, as the host would. */
	void returnResult(Intent request, int resultCode) {
		// Pausing and stopping first gives the lifecycle a covering activity causes, so the result
		// reaches the SDK screen while it is stopped, and restart and resume follow as on a real
		// return.
		sdk.pause().stop();
		shadowOf(sdk.get()).receiveResult(request, resultCode, null);
		sdk.restart().resume();
	}

	/** Waits for the SDK screen to finish and hands its result to the game as the host would. */
	Intent finishedWith(int resultCode) throws Exception {
		final DornetorSdkActivity screen = sdk.get();
		// Polls instead of checking once, so a screen that finishes from work running after this
		// call still counts.
		Host.waitFor("the SDK screen to finish", screen::isFinishing);
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(resultCode, shadow.getResultCode());
		// Passes the shadow's result code and intent to the game unchanged, with the request
		// intent that open saved.
		shadowOf(game.get()).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		return shadow.getResultIntent();
	}

	/** The game got the player that the server issued to the signed-in member, with its token. */
	static void gameGotPlayerOf(Intent result) throws Exception {
		// Both values come from the result intent that finishedWith returned.
		String pid = result.getStringExtra("PlayerID"), token = result.getStringExtra("LoginToken");
		String member = SDKUtils.getInternalID(RuntimeEnvironment.getApplication());
		// A single server log line has to name this player, the member id saved on the device,
		// server 1 and the same token together.
		Host.waitFor("the server's player", () -> Host.serverSaid("playerId=" + pid + " member=" + member + " server=1 loginToken=" + token));
		String callback = null;
		// Keeps the last nativeLoginCallback line, so an earlier login logged in the same run does
		// not satisfy the check.
		for (String line : Host.gameLog()) {
			if (line.startsWith("nativeLoginCallback ")) {
				callback = line;
			}
		}
		assertNotNull("the game got no login callback: " + Host.gameLog(), callback);
		assertTrue(callback, callback.contains("pid=" + pid) && callback.contains("token=" + token));
	}

	/**
	 * Fails when no click listener ran, because performClick returns false in that case.
	 */
	static void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
	}
}
