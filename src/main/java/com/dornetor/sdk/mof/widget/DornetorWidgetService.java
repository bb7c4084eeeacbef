/*
 * Runs a floating toolbar drawn over other apps. On creation it adds an overlay window holding an
 * icon, a grid of items and two close buttons, then fetches the item list from the server to fill
 * the grid. The views and flags are static, so the static show, hide and destroy methods and the
 * list adapter can reach the single overlay without a service reference. Dragging the icon moves
 * the window, and releasing it snaps the window to the left or right edge. A tap that barely moved
 * opens the grid, with the close button on the snapped side; either close button, or picking an
 * item, collapses the grid back to the icon.
 */
package com.dornetor.sdk.mof.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DornetorWidgetService extends Service implements View.OnClickListener {

	private static final String TAG = DornetorWidgetService.class.getSimpleName();

	/**
	 * Set in onCreate so the static destroyService can obtain the window service.
	 */
	private static DornetorWidgetService instance;

	private static ViewGroup mParentView;
	private static ViewGroup mMainView;
	private static GridView mItemView;
	private static WindowManager mWindowManager;
	private static ImageView mCloseButtonLeft;
	private static ImageView mCloseButtonRight;
	private static ImageView mImageView;
	private RelativeLayout.LayoutParams gridParams;

	private WindowManager.LayoutParams windowParams;
	private int initialX;
	private int initialY;
	private int dx;
	private int dy;
	private int screenWidth;
	private int screenHeight;
	/**
	 * True while the item grid is open. The touch listener reads it to block dragging and a second
	 * open.
	 */
	private static boolean isShow = false;
	/**
	 * Set when the current gesture has moved past the drag threshold, so the following release is
	 * not taken as a tap.
	 */
	private boolean isMove = false;

	/**
	 * The side the icon is snapped to: 0 for left, 1 for right. It decides which close button
	 * showItem and hideItem toggle.
	 */
	private static int gravity = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		stopSelf();

		instance = this;

		this.initializeUI();

	}

	/**
	 * Clears the parent view so a later initializeUI builds a new overlay. If removal throws, the
	 * exception is ignored and both isShow and the parent view stay as they were.
	 */
	public static void destroyService() {
		if (mParentView != null) {
			try {
				WindowManager wm = (WindowManager) instance.getSystemService(WINDOW_SERVICE);
				wm.removeView(mParentView);
				isShow = false;
				mParentView = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows the overlay collapsed. The grid is hidden, but isShow and the icon's visibility are
	 * left untouched.
	 */
	public static void showToolbar() {
		if (mParentView != null) {
			mParentView.setVisibility(View.VISIBLE);
		}
		if (mItemView != null) {
			mItemView.setVisibility(View.GONE);
		}
	}

	public static void hideToolbar() {
		isShow = false;
		if (mParentView != null) {
			mParentView.setVisibility(View.GONE);
			// The grid is used without a null check because initializeUI always creates it
			// together with the parent view.
			mItemView.setVisibility(View.GONE);
		}
	}

	public void initializeUI() {

		isShow = false;
		this.isMove = false;
		// The views are static, so the overlay is built only once per process. Later calls only
		// reset the two flags.
		if (mParentView == null) {

			LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mParentView = new FrameLayout(this.getBaseContext());

			mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

			mMainView = (RelativeLayout) inflater.inflate(R.layout.dornetor_widget, null);

			mImageView = (ImageView) mMainView.findViewById(R.id.dornetor_widget_test);
			mCloseButtonLeft = (ImageView) mMainView.findViewById(R.id.dornetor_widget_close_left);
			mCloseButtonRight = (ImageView) mMainView.findViewById(R.id.dornetor_widget_close_right);
			mCloseButtonLeft.setOnClickListener(this);
			mCloseButtonLeft.setVisibility(View.GONE);
			mCloseButtonRight.setOnClickListener(this);
			mCloseButtonRight.setVisibility(View.GONE);
			mItemView = (GridView) mMainView.findViewById(R.id.dornetor_widget_gridview);
			mItemView.setVisibility(View.GONE);

			// LayoutParams of mParentView
			this.windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			windowParams.gravity = Gravity.LEFT | Gravity.TOP;
			this.windowParams.x = 0;
			this.windowParams.y = 0;

			// default gravity
			DornetorWidgetService.gravity = 0;

			// The bare FrameLayout is attached to the window first and the inflated layout is
			// added inside it. That same FrameLayout is what destroyService later removes.
			mWindowManager.addView(mParentView, windowParams); // show mParentView
			mParentView.addView(mMainView); // add layout to mParentView

			// The screen width is used on release to pick the snap side.
			screenWidth = SysUtils.getScreenWidth(this.getBaseContext());
			screenHeight = SysUtils.getScreenHeight(this.getBaseContext());

			// fetch the toolbar items
			new QueryToolbarTask(this.getBaseContext(), mItemView).execute();

			// floating icon: drag to move, tap to open the items
			mImageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The action is compared without masking, so only these plain single-pointer
					// actions match a case.
					int eid = event.getAction();

					switch (eid) {
						case MotionEvent.ACTION_MOVE:

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								mImageView.setAlpha(100);
							} else {
								mImageView.setAlpha(100);
							}

							// 避免在點開的當下被移動
							if (!isShow) {
								// dx and dy keep the latest raw finger position, which the release
								// branch reuses.
								dx = (int) event.getRawX();
								dy = (int) event.getRawY();
								// windowParams x/y offsets
								windowParams.x = dx - 50;
								// The window's top-left sits 50 px left of and 120 px above the
								// finger. For example, a finger at (300, 800) places the window at
								// (250, 680).
								windowParams.y = dy - 120;
								mWindowManager.updateViewLayout(mParentView, windowParams);
							}

							// Recomputed on every move from the last position only. A drag that
							// ends back within 30 px of the touch-down point therefore counts as a
							// tap.
							isMove = checkIsMove();

							break;

						case MotionEvent.ACTION_UP:

							// The side is chosen from the last move position, not the release
							// point. A tap with no move reuses dx from an earlier gesture, which
							// is 0 at first and so snaps left. With screenWidth 1080, a dx of 540
							// snaps left and 541 snaps right.
							if (dx <= screenWidth / 2) {
								// left
								DornetorWidgetService.gravity = 0;
								windowParams.x = 0;
							} else {
								// right
								DornetorWidgetService.gravity = 1;
								windowParams.x = screenWidth;
							}

							mWindowManager.updateViewLayout(mParentView, windowParams);

							// 被移動時，避免被點開
							if (!isMove) {
								gridParams = (RelativeLayout.LayoutParams) mItemView.getLayoutParams();
								if (!isShow) {
									showItem();
								}
							} else {
								// A drag consumes the release and resets the flag so the next tap
								// can open the grid.
								isMove = false;
							}

							break;

						case MotionEvent.ACTION_DOWN:
							initialX = (int) event.getRawX();
							initialY = (int) event.getRawY();
							break;
					}

					// Returning true consumes ACTION_DOWN, so this listener also receives the
					// later move and up events.
					return true;

				}
			});

		}

	}

	/**
	 * Check if the touch moved far enough to count as a drag
	 */
	private boolean checkIsMove() {
		// The bounds are inclusive. With touch-down at (100, 200), a last position of (129, 229)
		// is a tap and (130, 200) is a drag.
		if (dx >= initialX + 30 || dx <= initialX - 30 || dy >= initialY + 30 || dy <= initialY - 30) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Swaps the icon for the grid and shows only the close button on the snapped side.
	 */
	private void showItem() {
		isShow = true;
		mImageView.setVisibility(View.GONE);
		mItemView.setVisibility(View.VISIBLE);

		if (gravity == 0) {
			mCloseButtonLeft.setVisibility(View.VISIBLE);
		} else {
			mCloseButtonRight.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Static so the adapter's item click can collapse the toolbar. It needs initializeUI to have
	 * run first, since the views are used without null checks.
	 */
	public static void hideItem() {
		isShow = false;
		mImageView.setVisibility(View.VISIBLE);
		mItemView.setVisibility(View.GONE);

		if (gravity == 0) {
			mCloseButtonLeft.setVisibility(View.GONE);
		} else {
			mCloseButtonRight.setVisibility(View.GONE);
		}

	}

	// Close button Listeners
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One listener serves both close buttons; any other view id is ignored.
		if (id == R.id.dornetor_widget_close_left || id == R.id.dornetor_widget_close_right) {
			hideItem();
		}
	}

	/**
	 * Sends the client type, game code, internal id and a signature to the toolbar endpoint. It
	 * parses the reply in onResponse, then in onSuccess either fills the grid or hides the main
	 * view.
	 */
	private class QueryToolbarTask extends BaseApiAsyncTask {
		Context mContext;
		GridView mListView;
		ArrayResultVO result;

		public QueryToolbarTask(Context context, GridView listView) {
			super(context);
			this.mContext = context;
			this.mListView = listView;
		}

		@Override
		protected List<Pair<String, String>> getParameters() {

			final String _pubgameplus_key_toolbar = ConvertUtils.doReverse("YOUR_TOOLBAR_KEY");
			final String _pubgameplus_type_toolbar = "pgmobile";
			final String _pubgameplus_gamecode_toolbar = "mof";

			// When no internal id is saved, "0" is stored, so the id parameter and the signature
			// are never built from null.
			if (SDKUtils.getInternalID(mContext) == null) {
				SDKUtils.saveInternalID(mContext, "0");
			}

			String sig = this.toSIG(_pubgameplus_type_toolbar, _pubgameplus_gamecode_toolbar, SDKUtils.getInternalID(mContext), _pubgameplus_key_toolbar);

			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", _pubgameplus_type_toolbar));
			result.add(Pair.create("gameCode", _pubgameplus_gamecode_toolbar));
			result.add(Pair.create("internalId", SDKUtils.getInternalID(mContext)));
			result.add(Pair.create("sig", sig));

			return result;
		}

		@Override
		protected String getApiURL() {

			// The endpoint is the SDK base URL followed by "tb/mof.do".
			return SDKUtils.getApiURL(this.getContext()) + "tb/" + "mof" + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {

			// Malformed JSON does not raise here. fromJson returns a result with code 0, which
			// onSuccess treats as invalid.
			this.result = ArrayResultVO.fromJson(responseString);

		}

		@Override
		protected void onSuccess() {
			if (this.result != null && this.result.isValid()) {

				// Only code 1 shows the toolbar. Any other code, or a body that failed to parse,
				// hides the whole main view, including the icon.
				mMainView.setVisibility(View.VISIBLE);
				JSONArray arr = this.result.getData();
				DornetorWidgetListAdapter adapter = new DornetorWidgetListAdapter(this.mContext, arr);
				this.mListView.setAdapter(adapter);
			} else {
				mMainView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onFailure(ApiException e) {

			// A failure is only logged, leaving the overlay as initializeUI laid it out: the icon
			// is visible and the grid has no adapter.
			LogUtils.d("TAG", "(" + e.getErrorCode() + ") " + e.getErrorText());
		}
	}

}
