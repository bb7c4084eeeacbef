/*
 * Starts the game activity against the local server and checks its first start. The activity must
 * resume, a com.syrevo.mof folder must exist in external storage, the SDK must report game code
 * mof, and the game log must hold init dornetor. The test waits until an overlay window appears.
 */
package com.syrevo.mof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void gameStartsTheSdkAndTellsTheGame() throws Exception {
		Host.startServer();
		ActivityController<mof> game = Robolectric.buildActivity(mof.class).create();
		// Robolectric only records started services, so they are built here, after create has
		// asked for them and before the rest of the life cycle.
		Host.createStartedServices();
		game.start().postCreate(null).resume();
		Host.waitFor("the toolbar", () -> !Host.overlays().isEmpty());

		assertTrue(game.get().isResumed());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.syrevo.mof").isDirectory());
		assertEquals("mof", SDKUtils.getGameCode(RuntimeEnvironment.getApplication()));
		assertTrue(Host.gameLog().contains("init dornetor"));
		game.pause().stop().destroy();
	}
}
