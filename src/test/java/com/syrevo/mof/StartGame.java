/*
 * Runs the game through create, start, postCreate, resume and visible, creating the services that
 * create asked for. It then lets the main looper run for three seconds and prints a report to
 * standard output. The report covers the application class, the storage folder, the activity
 * state, the SDK game code, the created services, each overlay's visibility and item count, the
 * latest dialog's message and the game log. It asserts nothing, so it only fails on an exception.
 * It never calls Host.startServer, so requests fail unless the server is already running.
 */
package com.syrevo.mof;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the game as its Android host would, under Robolectric: the real application and
 * the mof activity through their life cycle, against the Dornetor stand-in server, which must
 * already run on 127.0.0.1:8090. It prints what the game was told and what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		ActivityController<mof> game = Robolectric.buildActivity(mof.class).create();
		// Services are built after create, when the app asks for them, and before the rest of the
		// life cycle.
		List<Service> services = Host.createStartedServices();
		game.start().postCreate(null).resume().visible();
		// A fixed three seconds rather than a condition, so a slow server reply may still be
		// missing from the report.
		Host.settle(3000);
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		File folder = new File(Environment.getExternalStorageDirectory(), "com.syrevo.mof");
		System.out.println("storage folder: " + folder + (folder.isDirectory() ? " (created)" : " (missing)"));
		System.out.println("activity: " + game.get().getClass().getName() + (game.get().isResumed() ? " resumed" : " not resumed"));
		System.out.println("SDK game code: " + SDKUtils.getGameCode(app));
		for (Service service : services) {
			System.out.println("service created: " + service.getClass().getName());
		}
		for (View window : Host.overlays()) {
			// Every overlay is assumed to hold the SDK's grid view, or this throws; a grid with no
			// adapter yet counts as zero items.
			GridView items = (GridView) window.findViewById(R.id.dornetor_widget_gridview);
			System.out.println("toolbar overlay: " + (window.getVisibility() == View.VISIBLE ? "shown" : "hidden")
					+ ", items from the server: " + (items.getAdapter() == null ? 0 : items.getAdapter().getCount()));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was shown and has since been dismissed also reports none.
		System.out.println("dialog: " + (dialog == null || !dialog.isShowing() ? "none"
				: ((TextView) dialog.findViewById(android.R.id.message)).getText()));
		for (String line : Host.gameLog()) {
			System.out.println("game was told: " + line);
		}
		game.pause().stop().destroy();
		System.out.println("activity: paused, stopped and destroyed");
	}
}
