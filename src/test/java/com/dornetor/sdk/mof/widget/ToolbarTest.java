/*
 * Tests the floating toolbar that DornetorWidgetService adds as a window when the game starts.
 * setUp writes two toolbar items into the server settings and clears the service's kept views.
 * startGame then runs the game and takes the last overlay window as the toolbar, and the tests
 * read the icon and the item grid from it. Touches go straight to the icon through touch, and the
 * overlay's window params show where the icon sits. tearDown closes the activities, destroys the
 * service and writes back the settings bytes saved in setUp, so every test starts from the same
 * server settings.
 */
package com.dornetor.sdk.mof.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorPopupActivity;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;
import com.syrevo.mof.Host;
import com.syrevo.mof.mof;
import com.syrevo.mof.sdk.dornetor.DorneTorSdk;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

/**
 * Issue 6, jobs 1-3: the floating toolbar that the game's start starts, its items from the
 * stand-in server (tb), tapping and dragging its icon, and an item's pop-up page.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
	/** Host's copy of the server settings (the server reads it again on every request). */
	private static final Path SETTINGS = Paths.get("target", "server-settings.properties");

	/**
	 * The settings file as it was before this test changed it; tearDown writes it back.
	 */
	private byte[] settings;
	private ActivityController<mof> game;
	private ActivityController<DornetorSdkActivity> sdk;
	/**
	 * The last overlay window, taken as the toolbar; its layout params hold the x and y that the
	 * drag test checks.
	 */
	private View overlay;
	private ImageView icon;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		settings = Files.readAllBytes(SETTINGS);
		// The service keeps its views in statics and builds them only while there are none. Robolectric
		// drops the windows of earlier tests, so start as a new process would: with no views yet.
		Field parent = DornetorWidgetService.class.getDeclaredField("mParentView");
		parent.setAccessible(true);
		// The field is static, so there is no target object.
		parent.set(null, null);
		// Item 2 has flag 9 and page id forum; tappingAnItemClosesTheItemsAndOpensItsPage checks
		// both on the page intent it opens.
		item(1, 7, "gift", "t6 禮包");
		item(2, 9, "forum", "t6 論壇");
	}

	@After
	public void tearDown() throws Exception {
		if (sdk != null) {
			sdk.pause().stop().destroy();
		}
		if (game != null) {
			game.pause().stop().destroy();
		}
		DornetorWidgetService.destroyService(); // the service's own way out: removes its window
		// Runs after the service is destroyed, so the next test's server reads the original
		// settings.
		Files.write(SETTINGS, settings);
	}

	@Test
	public void toolbarFloatsWithTheServersItemsAndFollowsTheScreens() throws Exception {
		startGame();
		ListAdapter items = itemsFromServer();

		// The window type shows the toolbar is added as a floating window and not inside an
		// activity's layout.
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
		assertTrue(icon.isShown());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(2, items.getCount());
		String[] descriptions = { "t6 禮包", "t6 論壇" };
		for (int i = 0; i < 2; i++) {
			View item = items.getView(i, null, grid);
			assertEquals(descriptions[i], ((TextView) item.findViewById(R.id.pgtools_description)).getText().toString());
			final ImageView picture = (ImageView) item.findViewById(R.id.pgtools_btn1);
			// Waits because an item only holds a BitmapDrawable once its icon has been fetched.
			Host.waitFor("item icon " + i, () -> picture.getDrawable() instanceof BitmapDrawable);
			assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
			assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the server's icon
		}

		// the game's login opens the SDK screen over mof: the toolbar follows whichever is in front
		DorneTorSdk.login();
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		// The overlay shows only while an SDK or game activity is resumed: pausing the game hides
		// it, and the SDK screen's resume shows it again.
		game.pause();
		assertEquals(View.GONE, overlay.getVisibility());
		sdk = Robolectric.buildActivity(DornetorSdkActivity.class, screen).setup();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(icon.isShown());
		sdk.pause();
		assertEquals(View.GONE, overlay.getVisibility());
		game.resume();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(icon.isShown());
	}

	@Test
	public void serverWithoutToolbarItemsLeavesTheToolbarHidden() throws Exception {
		Properties p = load();
		// Removing every toolbar. key means the server returns no items.
		p.keySet().removeIf(k -> k.toString().startsWith("toolbar."));
		try (Writer w = Files.newBufferedWriter(SETTINGS, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		startGame();

		final View toolbar = ((ViewGroup) overlay).getChildAt(0);
		// The toolbar hides only once the server's empty answer arrives, so the test waits for it.
		Host.waitFor("the toolbar to hide", () -> toolbar.getVisibility() == View.GONE);
		assertNull(grid.getAdapter());
		assertFalse(icon.isShown());
		game.pause();
		game.resume(); // resuming shows the window, but not the toolbar the server refused
		assertEquals(View.GONE, toolbar.getVisibility());
		assertFalse(icon.isShown());
	}

	@Test
	public void tapOpensTheItemsAndDragSnapsToTheNearerEdge() throws Exception {
		startGame();
		itemsFromServer();
		int width = SysUtils.getScreenWidth(RuntimeEnvironment.getApplication());
		ImageView closeLeft = (ImageView) overlay.findViewById(R.id.dornetor_widget_close_left);
		ImageView closeRight = (ImageView) overlay.findViewById(R.id.dornetor_widget_close_right);

		// a tap at the left edge opens the items with the close button on the left
		tap(40, 100);
		// The icon window's x is 0 at the left edge, which is why the close button opens on the
		// left.
		assertEquals(0, params().x);
		assertOpen(true, closeLeft);
		assertEquals(View.GONE, closeRight.getVisibility());
		closeLeft.performClick();
		assertOpen(false, closeLeft);

		// a drag moves the icon with the finger and lets it go to the right edge, closed
		touch(MotionEvent.ACTION_DOWN, 40, 100);
		for (int step = 1; step <= 4; step++) {
			// Each step moves a quarter of the way from x 40 to width - 100 and 50 px down, so the
			// last move ends at (width - 100, 300).
			touch(MotionEvent.ACTION_MOVE, 40 + (width - 140) * step / 4, 100 + 50 * step);
		}
		// During the drag the window follows the finger at a fixed offset: 50 px left of it and
		// 120 px above it, giving width - 150 and 180.
		assertEquals(width - 150, params().x);
		assertEquals(300 - 120, params().y);
		touch(MotionEvent.ACTION_UP, width - 100, 300);
		// Lifting at width - 100, right of the middle, snaps x to width while y stays at 180.
		assertEquals(width, params().x);
		assertEquals(300 - 120, params().y);
		assertOpen(false, closeRight);

		// there, a tap opens the items with the close button on the right
		tap(width - 20, 300);
		assertOpen(true, closeRight);
		assertEquals(View.GONE, closeLeft.getVisibility());
		closeRight.performClick();
		assertOpen(false, closeRight);

		// a drag that ends left of the middle snaps back to the left edge
		touch(MotionEvent.ACTION_DOWN, width - 20, 300);
		for (int step = 1; step <= 4; step++) {
			// The last move ends at width - 20 - (width / 2 + 40) = width / 2 - 60, left of the
			// middle.
			touch(MotionEvent.ACTION_MOVE, width - 20 - (width / 2 + 40) * step / 4, 300);
		}
		touch(MotionEvent.ACTION_UP, width / 2 - 60, 300);
		// Released left of the middle, the window snaps back to x 0.
		assertEquals(0, params().x);
		assertOpen(false, closeLeft);

		// right after the drag, a tap whose finger moves a few pixels opens the items
		touch(MotionEvent.ACTION_DOWN, 20, 100);
		// A 2 px move stays small enough to count as a tap and not a drag.
		touch(MotionEvent.ACTION_MOVE, 22, 102);
		touch(MotionEvent.ACTION_UP, 22, 102);
		assertOpen(true, closeLeft);
	}

	@Test
	public void tappingAnItemClosesTheItemsAndOpensItsPage() throws Exception {
		startGame();
		ListAdapter items = itemsFromServer();
		tap(40, 100);
		assertEquals(View.VISIBLE, grid.getVisibility());

		items.getView(1, null, grid).performClick();
		assertOpen(false, (ImageView) overlay.findViewById(R.id.dornetor_widget_close_left));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DornetorPopupActivity.class.getName(), page.getComponent().getClassName());
		// The page is started from the application and not from an activity, which on Android
		// needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The page address is the API base followed by item 2's url setting.
		String url = SDKUtils.getApiURL(RuntimeEnvironment.getApplication()) + "tool/t6-forum";
		assertEquals(url, page.getStringExtra("url"));
		assertEquals("forum", page.getStringExtra("pageId"));
		assertEquals(9, page.getIntExtra("flag", 0));

		// Opening the popup with that intent loads the url extra into its web view.
		ActivityController<DornetorPopupActivity> popup = Robolectric.buildActivity(DornetorPopupActivity.class, page).setup();
		WebView web = (WebView) popup.get().findViewById(R.id.dornetor_popup_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		popup.pause().stop().destroy();
	}

	/** The game's start, as the host runs it; the toolbar is the window it leaves floating. */
	private void startGame() throws Exception {
		// Only created at first: Host.createStartedServices runs between create and start, so the
		// service the game started exists before the game resumes and shows its window.
		game = Robolectric.buildActivity(mof.class).create();
		Host.createStartedServices();
		game.start().postCreate(null).resume();
		List<View> overlays = Host.overlays();
		assertFalse("no toolbar window", overlays.isEmpty());
		// The toolbar is taken as the last window added.
		overlay = overlays.get(overlays.size() - 1);
		icon = (ImageView) overlay.findViewById(R.id.dornetor_widget_test);
		grid = (GridView) overlay.findViewById(R.id.dornetor_widget_gridview);
	}

	private ListAdapter itemsFromServer() throws Exception {
		Host.waitFor("the toolbar items", () -> grid.getAdapter() != null);
		return grid.getAdapter();
	}

	/**
	 * Open shows the grid and the given close button and hides the icon; closed is the reverse.
	 */
	private void assertOpen(boolean open, ImageView close) {
		assertEquals(open ? View.VISIBLE : View.GONE, grid.getVisibility());
		assertEquals(open ? View.VISIBLE : View.GONE, close.getVisibility());
		assertEquals(open ? View.GONE : View.VISIBLE, icon.getVisibility());
	}

	private WindowManager.LayoutParams params() {
		return (WindowManager.LayoutParams) overlay.getLayoutParams();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Down time and event time are both the current uptime and the meta state is 0; the assert
	 * fails if the icon does not handle the event.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		assertTrue(icon.dispatchTouchEvent(event));
		event.recycle();
	}

	/** Toolbar item n of the server: its page /tool/t6-name and its icon /icon/t6-name.png. */
	private static void item(int n, int flag, String name, String description) throws IOException {
		Host.setting("toolbar." + n + ".flag", String.valueOf(flag));
		Host.setting("toolbar." + n + ".icon", "/icon/t6-" + name + ".png");
		Host.setting("toolbar." + n + ".url", "/tool/t6-" + name);
		Host.setting("toolbar." + n + ".description", description);
		Host.setting("toolbar." + n + ".pageId", name);
	}

	/**
	 * Reads the settings file as UTF-8 properties; the file is rewritten after the keys are
	 * removed.
	 */
	private static Properties load() throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(SETTINGS, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}
}
