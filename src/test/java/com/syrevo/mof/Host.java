/*
 * Keeps one server process per JVM in a static field, and a daemon reader thread collects its
 * output lines into SERVER_LOG, which serverSaid searches. waitFor and settle poll on the test
 * thread and idle Robolectric's main looper between checks, so callbacks posted by background work
 * get to run. Settings changes go to the copy the server was started with, so they last until they
 * are changed back. Messages to the game are read from ShadowLog's game tag.
 */
package com.syrevo.mof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the host's and the native game's part for the tests: starts the Dornetor stand-in server
 * at the manifest's dornetor.api.url with a settings copy under target/, creates the services that
 * the app starts, runs the main looper while background work finishes, and reads what the game was
 * told.
 */
public final class Host {
	private static final Path SETTINGS = Paths.get("target", "server-settings.properties");
	/**
	 * Written by the reader thread and read by test threads, hence a copy-on-write list; it keeps
	 * every line since start and is never cleared, so earlier tests' output also matches.
	 */
	private static final List<String> SERVER_LOG = new CopyOnWriteArrayList<String>();
	private static Process server;

	private Host() {
	}

	/** Starts the stand-in server once for this JVM, with the shipped settings. */
	public static synchronized void startServer() throws Exception {
		if (server == null) {
			// The copy is overwritten only when the server starts, so settings changed by one test
			// class stay for later classes in the same JVM unless restored.
			Files.copy(Paths.get("stubs/server/settings.properties"), SETTINGS,
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// The port comes from the app's API URL so the server listens where the SDK sends
			// requests; Uri.getPort gives -1 when that URL names no port.
			String port = String.valueOf(Uri.parse(SDKUtils.getApiURL(RuntimeEnvironment.getApplication())).getPort());
			// Runs the server's source file with the java launcher of the running JVM; stderr is
			// merged in so startup errors also land in SERVER_LOG.
			server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/server/DornetorServer.java", port, SETTINGS.toString()).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread() {
				public void run() {
					try {
						for (String line; (line = out.readLine()) != null;) {
							SERVER_LOG.add(line);
						}
					} catch (IOException ignored) {
					}
				}
			};
			// As a daemon the reader does not keep the JVM alive after the tests end.
			reader.setDaemon(true);
			reader.start();
			final Process started = server;
			// The process outlives this call, so a shutdown hook ends it when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					started.destroy();
				}
			});
			// The wait is capped at 30 s, but each serverSaid call itself polls for up to 3 s, so
			// a timeout can come a few seconds late; a dead process throws with the output so far.
			long end = System.currentTimeMillis() + 30000;
			while (!serverSaid("listening")) {
				if (!server.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stand-in server did not start: " + SERVER_LOG);
				}
				Thread.sleep(50);
			}
		}
	}

	/** Creates each service that the app has started since the last call, as the host would; returns them. */
	public static List<Service> createStartedServices() throws ClassNotFoundException {
		List<Service> created = new ArrayList<Service>();
		Intent intent;
		// getNextStartedService consumes the recorded intents, so each service is built once and a
		// later call sees only services started since.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each service is created and then given one start command with start id 1.
			created.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1).get());
		}
		return created;
	}

	/** The windows that float over the app, such as the SDK's toolbar. */
	public static List<View> overlays() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<View>();
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// The cast assumes every view added to the window manager carries
			// WindowManager.LayoutParams.
			if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
				overlays.add(window);
			}
		}
		return overlays;
	}

	/** Sets one of the server's settings; the server reads them again on every request. */
	public static void setting(String key, String value) throws IOException {
		// Reads the whole file, changes one key and writes it all back; Properties.store drops
		// comments and may reorder keys, and a null value throws.
		Properties p = new Properties();
		try (java.io.Reader r = Files.newBufferedReader(SETTINGS, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		p.setProperty(key, value);
		try (java.io.Writer w = Files.newBufferedWriter(SETTINGS, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
	}

	/** Whether the server printed a line holding the text; its output may lag its reply by a moment. */
	public static boolean serverSaid(String text) {
		// A match returns at once, but a check that should fail always costs about three seconds.
		long end = System.currentTimeMillis() + 3000;
		do {
			for (String line : SERVER_LOG) {
				if (line.contains(text)) {
					return true;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the callbacks that background work has posted to the
			// main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The message carries the game log and all server output to show how far the flow
				// got.
				throw new AssertionError("timed out waiting for " + what + "; game log " + gameLog() + "; server " + SERVER_LOG);
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, for background work that should change nothing. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs whatever was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the native game was told, a line per call. */
	public static List<String> gameLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * Matches any line containing the text, so a name also matches a longer call name that
	 * contains it.
	 */
	public static boolean gameGot(String text) {
		for (String line : gameLog()) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
