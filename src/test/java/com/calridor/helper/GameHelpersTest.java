/*
 * Robolectric tests of the Java services that the native game calls: alert dialogs that report
 * button clicks back, opening a link, downloading and installing an update with MD5 checks,
 * logout, and the default uncaught-exception handler. Each test starts the local server through
 * Host and builds a fresh mof activity. Afterwards the activity is torn down and the server's
 * update file is pointed back at its shipped placeholder. Native calls go through reflection on
 * InterfaceHelper's private static methods. Results are read from Host's game log, the latest
 * shown dialog and the activities started on the application.
 */
package com.calridor.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.sun.net.httpserver.HttpServer;
import com.syrevo.mof.Host;
import com.syrevo.mof.MultiThreadDownload;
import com.syrevo.mof.mof;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxMultiThreadDownload;
import org.cocos2dx.lib.Cocos2dxUtils;
import org.cocos2dx.lib.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 7: what the native game asks of InterfaceHelper, the update download, logout, crashes. */
@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest {
	/**
	 * This is the MIME type the installer intent must carry, the same string
	 * Cocos2dxUtils.installNormal sets.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private ActivityController<mof> game;

	@Before
	public void startGame() throws Exception {
		Host.startServer();
		game = Robolectric.buildActivity(mof.class).setup();
	}

	@After
	public void stopGame() throws Exception {
		// The activity is torn down in lifecycle order. The update.file reset undoes any
		// updateFile call, so the next test serves the placeholder again.
		game.pause().stop().destroy();
		Host.setting("update.file", "stubs/server/update-placeholder.bin");
	}

	@Test
	public void singleButtonDialogReportsOkToTheGame() throws Exception {
		// The two ints 1 and 7 are passed in here, and both appear in the expected clickOKButton
		// log line.
		nativeCalls("createSingleButtonAlert", "公告", "伺服器維護中", 1, 7);
		AlertDialog dialog = shownDialog();
		assertEquals("伺服器維護中", shadowOf(dialog).getMessage());
		assertEquals("公告", shadowOf(dialog).getTitle());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertTrue(Host.gameLog().contains("clickOKButton 1 7"));
	}

	@Test
	public void twoButtonDialogReportsOkAsFirstAndCancelAsSecondFunction() throws Exception {
		// The dialog gets ints 3 and 4. OK is expected to log "0 3" and Cancel "0 4", so each
		// button reports its own int after a leading 0.
		nativeCalls("createTwoButtonAlert", "更新", "要下載新版本嗎?", 3, 4);
		click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.gameLog().contains("clickOKButton 0 3"));
		// Pressing OK must not also fire the cancel callback.
		assertFalse(Host.gameGot("clickCancleButton"));

		nativeCalls("createTwoButtonAlert", "更新", "要下載新版本嗎?", 3, 4);
		AlertDialog dialog = shownDialog();
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertTrue(Host.gameLog().contains("clickCancleButton 0 4"));
		// The second dialog's Cancel adds no OK report, so exactly one clickOKButton line remains,
		// from the first dialog.
		assertEquals(1, Host.gameLog().stream().filter(l -> l.startsWith("clickOKButton")).count());
	}

	@Test
	public void openBrowserViewsTheLink() throws Exception {
		nativeCalls("openBrowser", "https://example.com/news?id=3");
		// The link becomes the VIEW intent's data unchanged, query string included.
		assertEquals(Uri.parse("https://example.com/news?id=3"), startedView("the browser").getData());
	}

	@Test
	public void forcedUpdateIsSavedInsideExternalStorageThenInstalled() throws Exception {
		// 70000 random bytes become the served update, so the saved copy can be compared byte for
		// byte.
		byte[] apk = updateFile("forced", 70000);
		// The forced update is expected at the root of external storage as mof_update.apk, not in
		// the getAPKPath directory. Deleting it first means a stale copy cannot pass the check.
		File saved = new File(Environment.getExternalStorageDirectory(), "mof_update.apk");
		saved.delete();

		nativeCalls("forceInstall", SDKUtils.getApiURL(game.get()) + "update/mof.apk");
		Intent install = startedView("the forced update's installation");

		assertEquals(APK_TYPE, install.getType());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void updateWithMatchingMd5ReportsProgressThenInstalls() throws Exception {
		byte[] apk = updateFile("good", 90000);
		// A normal update is expected in whatever directory createSDCardDir last recorded, under
		// the name passed to download.
		File saved = new File(Cocos2dxUtils.getAPKPath(), "mof.apk");
		saved.delete();

		download(SDKUtils.getApiURL(game.get()) + "update/mof.apk", md5(apk)).start();
		Intent install = startedView("the update's installation");

		assertTrue(Host.gameGot("nativeDownloadPercent 100 "));
		assertEquals(APK_TYPE, install.getType());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// With a matching checksum no alert dialog appears at all; the download goes straight to
		// installation.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateWithOtherMd5ShowsMismatchAndDeletesTheFile() throws Exception {
		updateFile("bad", 50000);
		File saved = new File(Cocos2dxUtils.getAPKPath(), "mof.apk");
		saved.delete();

		Cocos2dxMultiThreadDownload download = download(SDKUtils.getApiURL(game.get()) + "update/mof.apk",
				md5("another build".getBytes("UTF-8")));
		download.start();
		// The test waits for the thread to end rather than for a started activity, because a
		// mismatch starts none.
		Host.waitFor("the download to end", () -> !download.isAlive());

		assertTrue(Host.gameGot("nativeDownloadPercent 100 "));
		assertEquals(text(R.string.error_dialog_client_md5_server_no_match), shownDialogMessage());
		// A mismatch must leave no downloaded file behind and must not start the installer.
		assertFalse(saved.exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void updateInSeveralThreadsIsJoinedThenInstalled() throws Exception {
		// 90001 is divisible by neither 3 nor 2, so equal-size parts cannot cover the file
		// exactly. Both thread counts below meet an uneven split.
		byte[] apk = updateFile("threads", 90001);
		File saved = new File(Cocos2dxUtils.getAPKPath(), "mof.apk");
		saved.delete();
		Cocos2dxMultiThreadDownload download = download(SDKUtils.getApiURL(game.get()) + "update/mof.apk", md5(apk));
		download.setThreadNum(3);
		download.start();
		assertEquals(Uri.fromFile(saved), startedView("the update's installation").getData());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The first part file, named after the target with a .part0 suffix, must be gone once the
		// install has started.
		assertFalse(new File(saved.getPath() + ".part0").exists());

		File forced = new File(Environment.getExternalStorageDirectory(), "mof_update.apk");
		forced.delete();
		// A one-element array lets the Handler built in forceDownload hand its message object back
		// to this thread.
		Object[] done = new Object[1];
		MultiThreadDownload force = forceDownload(SDKUtils.getApiURL(game.get()) + "update/mof.apk", done);
		force.setThreadNum(2);
		force.start();
		Host.waitFor("the forced update", () -> done[0] != null);
		// A finished forced download passes the saved file's full path as the message object.
		assertEquals(forced.getPath(), done[0]);
		assertArrayEquals(apk, Files.readAllBytes(forced.toPath()));
	}

	@Test
	public void failedDownloadsShowTheirDialogsAndEnd() throws Exception {
		// "no address" is not a URL at all, which leads to the malformed-address dialog.
		Cocos2dxMultiThreadDownload malformed = download("no address", "0");
		malformed.start();
		Host.waitFor("the malformed download to end", () -> !malformed.isAlive());
		assertEquals(text(R.string.error_dialog_download_error_malformed), shownDialogMessage());

		int closedPort;
		// Binding port 0 and then closing the socket yields a free local port with no listener, so
		// connecting to it fails with an I/O error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Cocos2dxMultiThreadDownload unreachable = download("http://127.0.0.1:" + closedPort + "/update/mof.apk", "0");
		unreachable.start();
		Host.waitFor("the unreachable download to end", () -> !unreachable.isAlive());
		assertEquals(text(R.string.error_dialog_download_error_io), shownDialogMessage());
		// Neither failure got far enough to report any progress to the game.
		assertFalse(Host.gameGot("nativeDownloadPercent"));

		// The length says 5000 bytes, but a range request gets only 100 of them.
		HttpServer shortRanges = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		shortRanges.createContext("/", ex -> {
			// The server answers status 200 with a body of exactly the declared length in both
			// cases, so no transfer error occurs; part requests simply bring back far too few
			// bytes.
			int length = ex.getRequestHeaders().containsKey("Range") ? 100 : 5000;
			ex.sendResponseHeaders(200, length);
			ex.getResponseBody().write(new byte[length]);
			ex.close();
		});
		shortRanges.start();
		try {
			String url = "http://127.0.0.1:" + shortRanges.getAddress().getPort() + "/update/mof.apk";
			// Any mof.apk left by an earlier test is removed, so only this download could produce
			// one.
			new File(Cocos2dxUtils.getAPKPath(), "mof.apk").delete();
			Cocos2dxMultiThreadDownload cut = download(url, "0");
			cut.start();
			Host.waitFor("the cut download to end", () -> !cut.isAlive());
			assertEquals(text(R.string.error_dialog_download_error), shownDialogMessage());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

			new File(Environment.getExternalStorageDirectory(), "mof_update.apk").delete();
			Object[] done = new Object[1];
			MultiThreadDownload force = forceDownload(url, done);
			force.start();
			Host.waitFor("the cut forced update to end", () -> !force.isAlive());
			// A short pause lets any late Handler message arrive before the test checks that none
			// carried a path.
			Host.settle(100);
			assertNull(done[0]);
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			shortRanges.stop(0);
		}
	}

	@Test
	public void logoutForgetsTheMemberAndTellsTheGame() {
		SDKUtils.saveInternalID(game.get(), "10001");
		assertEquals("10001", SDKUtils.getInternalID(game.get()));

		DorneTorSdk.logout();

		// After logout, the stored internal ID reads "0" and the game log holds
		// nativeLogoutCallback.
		assertEquals("0", SDKUtils.getInternalID(game.get()));
		assertTrue(Host.gameLog().contains("nativeLogoutCallback"));
	}

	@Test
	public void uncaughtExceptionIsPrintedThenHandedToTheSystemHandler() throws Exception {
		Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
		// By the time the activity is set up, the application object itself is the default
		// handler.
		assertSame(RuntimeEnvironment.getApplication(), app);
		List<Throwable> handed = new CopyOnWriteArrayList<Throwable>();
		// The recording handler goes in before onCreate runs again, so the handler the application
		// installs there can pass the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		RuntimeEnvironment.getApplication().onCreate();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is captured to check the printed stack trace. It is restored in finally,
		// together with the original handler, even if the worker's assertions fail.
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("background fault");
			});
			worker.start();
			// The uncaught handler runs in the dying worker before it terminates, so once join
			// returns both the printout and the hand-off have happened.
			worker.join();
		} finally {
			System.setErr(err);
			Thread.setDefaultUncaughtExceptionHandler(app);
		}
		assertTrue(printed.toString("UTF-8").contains("java.lang.IllegalStateException: background fault"));
		assertEquals("background fault", handed.get(0).getMessage());
	}

	/** Calls one of InterfaceHelper's private static methods, as the native game does through JNI. */
	private static void nativeCalls(String name, Object... args) throws Exception {
		// Methods are matched by name only and the first one found is used, so overloads are not
		// told apart; the arguments must fit that method's parameters.
		for (Method method : InterfaceHelper.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Cocos2dxMultiThreadDownload download(String url, String md5) {
		// A normal update goes to getAPKPath() as mof.apk with the given expected MD5. The caller
		// starts the thread, and may set a thread count first.
		return new Cocos2dxMultiThreadDownload(game.get(), url, md5, Cocos2dxUtils.getAPKPath(), "mof.apk");
	}

	/** The forced update's download into external storage; done[0] gets the path that it hands on. */
	private MultiThreadDownload forceDownload(String url, final Object[] done) {
		// The directory ends with a slash, the same form getAPKPath returns. The Handler runs on
		// the main looper, so done[0] is set only when that looper is run.
		return new MultiThreadDownload(game.get(), url, Environment.getExternalStorageDirectory() + "/", "mof_update.apk",
				new Handler(Looper.getMainLooper()) {
					public void handleMessage(Message msg) {
						done[0] = msg.obj;
					}
				});
	}

	/** Serves new random bytes as the server's update file. */
	private static byte[] updateFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		// Random content is written under target/ and the server's update.file setting is pointed
		// at it; stopGame resets that setting.
		Path file = Paths.get("target", "update-" + name + ".bin");
		Files.write(file, bytes);
		Host.setting("update.file", file.toString());
		return bytes;
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		// The hex formatting is the same as in getFileMD5, so the strings compare equal for the
		// same bytes.
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private String text(int id) {
		return game.get().getString(id);
	}

	private static AlertDialog shownDialog() {
		// Queued main-looper work runs first so that a dialog posted by the call is actually
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Clicks a dialog button; the dialog handles the click on the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shownDialogMessage() {
		return shadowOf(shownDialog()).getMessage().toString();
	}

	/** Runs the main looper until an ACTION_VIEW activity has been started, and returns it. */
	private static Intent startedView(String what) throws InterruptedException {
		Intent[] view = new Intent[1];
		Host.waitFor(what, () -> {
			// Started activities are drained one by one. Intents that are not ACTION_VIEW are
			// consumed and skipped, and the wait repeats until a VIEW intent appears.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					view[0] = i;
					return true;
				}
			}
			return false;
		});
		return view[0];
	}
}
