/*
 * Builds the contents of the pause widget: a root layout whose content container holds a single
 * panel with one pause button. setup() must run first, because it creates the handler, the
 * listeners and the container that the other methods use. A press on the panel is tracked through
 * an intercepted-touch callback, and releasing the panel asks the server manager to stop
 * scrolling. Server state changes are forwarded to the setup thread, and they hide the overlay
 * once scrolling has stopped while the panel is not pressed. release() unsubscribes and empties
 * the container.
 */
package com.privenex.fingerprintscroll.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.server.Server;
import com.privenex.fingerprintscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;
import com.privenex.taflib.ui.components.overlayor.WidgetViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PauseWidgetView extends WidgetViewBase {
	private static String TAG = PauseWidgetView.class.getSimpleName();
	/**
	 * Kept so that release() can remove the same listener objects that setup() added.
	 */
	private OverlayorListener mOverlayorListener;
	private int mHeight;

	private ServerStateListener mServerStateListener;

	private Handler mUiHandler;


	protected int mActionButtonWidth;
	protected int mActionButtonHeight;

	/**
	 * Holds the views the overlayor treats as drag handles, and is refilled each time
	 * createHomePanel runs.
	 */
	private WeakArrayList<View> mDragHandlers;


	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP by the panel's intercept callback, and reset by
	 * release(). While it is true, the overlay is not hidden on a server state change.
	 */
	boolean mWidgetPressed = false;

	ViewGroup mWidgetRoot;

	private ViewGroup.LayoutParams mPanelLayoutParams;

	ImageView mPauseButton;

	private ViewGroup mPanelContainer;


	public PauseWidgetView(Context context, WidgetOverlayBase overlay) {
		super(context, overlay);
		init();
	}

	private void init() {
		mDragHandlers = new WeakArrayList<>();
	}

	@Override
	public void setup() {
		// The no-argument Handler binds to the calling thread's looper, so setup() must run on a
		// looper thread. Color, alpha and state updates are later posted there.
		mUiHandler = new Handler();
		mServerStateListener = new ServerStateListener(this);
		ServerManager.i().addServerStateListener(mServerStateListener);

		mOverlayorListener = new OverlayorListener(this);
		getWidgetOverlay().getOverlayor().addListener(mOverlayorListener);

		// Width and height come from the same dimension, so the button is square.
		mActionButtonWidth = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);
		mActionButtonHeight = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);


		mWidgetRoot = (ViewGroup) View.inflate(getContext(), R.layout.widget_container, null);

		mPanelContainer = (ViewGroup) mWidgetRoot.findViewById(R.id.content);
		// Wrap-content sizing is reused for each panel that setupPanel adds.
		mPanelLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}


	@Override
	public void release() {
		LogHelper.log(TAG, "release");

		ServerManager.i().removeServerStateListener(mServerStateListener);

		getWidgetOverlay().getOverlayor().removeListener(mOverlayorListener);

		mWidgetPressed = false;

		// Empties the container, and the next getView() builds a new panel.
		mPanelContainer.removeAllViews();
	}



	@Override
	public void setBackgroundColor(final int color) {
		// The runnable reads the field when it runs, so if several calls are queued, the most
		// recently stored color is applied.
		mBackgroundColor = color;
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mPanelContainer.setBackgroundResource(R.drawable.widget_background);
				// The cast requires widget_background to inflate as a GradientDrawable.
				GradientDrawable bg = (GradientDrawable) mPanelContainer.getBackground();
				bg.setColor(mBackgroundColor);
			}
		});

	}

	@Override
	public void updateAlpha(final float alpha) {
		mAlpha = alpha;


		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewHelper.setViewAlpha(mPanelContainer, alpha);
				ViewHelper.setViewAlpha(mPauseButton, alpha);
			}
		});

	}

	@Override
	public ViewGroup getView() {
		// Each call rebuilds the panel, which replaces the pause button and the drag-handle list.
		setupPanel();

		return mWidgetRoot;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public List<View> getDragHandles() {
		// Copies the handles into a plain list for the caller.
		List<View> views = new ArrayList<>();
		for (View v : mDragHandlers) {
			views.add(v);
		}
		return views;
	}

	/**
	 * The decision depends only on Server.i().isScrolling() and the press flag, not on the state
	 * value.
	 */
	private void onServerStateChanged(int state) {
		LogHelper.log(TAG, "onServerStateChanged ");
		LogHelper.log(TAG, "mWidgetPressed " + mWidgetPressed);

		// Hide the widget once scrolling has stopped, unless the user is pressing it
		if (!Server.i().isScrolling() && !mWidgetPressed) {
			getWidgetOverlay().hideOnUi();
		}
	}


	LayoutInflater getInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected LinearLayout createHomePanel() {
		WidgetPanel panel = new WidgetPanel(getContext());

		mPauseButton = (ImageView) getInflater().inflate(R.layout.widget_button, null);
		setupActionButton(mPauseButton, R.drawable.ic_widget_pause_scroll, true);

		// The list is cleared first so that only the current panel and button count as handles.
		mDragHandlers.clear();
		mDragHandlers.addUnique(panel);

		mDragHandlers.addUnique(mPauseButton);

		ViewGroup.LayoutParams buttonLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.width = mActionButtonWidth;
		buttonLayoutParams.height = mActionButtonHeight;

		// The callback runs after dispatch, because WidgetPanel posts it. Its return value is
		// ignored, so the touch still reaches the button and the overlay.
		panel.setOnInterceptTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mWidgetPressed = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mWidgetPressed = false;

					// Each release of the panel asks for scrolling to stop.
					ServerManager.i().stopScrolling(mContext);
				}

				return false;
			}
		});

		panel.addView(mPauseButton, buttonLayoutParams);
		return panel;
	}


	private void setupActionButton(ImageView button, int icon, boolean setBg) {
		// A resource id of zero or less skips both the background and the icon.
		if (icon > 0) {

			if (setBg) {
				// mutate() gives this button its own copy of the selector, so its state is not
				// shared with other users of the drawable.
				ViewHelper.setBackground(button,
						ContextCompat.getDrawable(mContext, R.drawable.widget_btn_selector).mutate());
			}

			button.setImageDrawable(ContextCompat.getDrawable(mContext, icon));

		}
	}


	private void setupPanel() {
		// The container is cleared first so that it always holds exactly one panel, and listeners
		// are told about the update only after the panel has been added.
		mPanelContainer.removeAllViews();
		LinearLayout finalNewPanel = createHomePanel();
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mPanelLayoutParams);
		mPanelContainer.addView(finalNewPanel, lparams);
		notifyViewUpdatedListeners();
	}


	/**
	 * Registered with the overlayor in setup() and removed in release().
	 */
	private static class OverlayorListener extends Overlayor.OverlayorListener {
		WeakReference<PauseWidgetView> outerPtr;

		public OverlayorListener(PauseWidgetView o) {
			outerPtr = new WeakReference<>(o);
		}

		@Override
		public void onPositionChanged() {
			PauseWidgetView outer = outerPtr.get();
		}
	}


	/**
	 * A LinearLayout that reports each intercepted touch to a single listener without changing how
	 * the touch is dispatched.
	 */
	class WidgetPanel extends LinearLayout {
		View.OnTouchListener mInterceptTouchListener;

		public WidgetPanel(Context context) {
			super(context);
		}

		public WidgetPanel(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
		}

		public WidgetPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}


		@Override
		public boolean onInterceptTouchEvent(final MotionEvent ev) {

			// the intercept event is fired early in the handling, so we update the touched view after the current
			// event dispatching is over. The framework recycles ev after dispatch, so a copy is passed.
			final MotionEvent copy = MotionEvent.obtain(ev);
			// This Handler binds to the thread dispatching touches, so the copy is delivered on
			// that thread and recycled right after use.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (mInterceptTouchListener != null) mInterceptTouchListener.onTouch(WidgetPanel.this, copy);
					copy.recycle();
				}
			});

			// The default intercept result is returned, so observing the touch does not take it
			// from the children.
			return super.onInterceptTouchEvent(ev);
		}


		public void setOnInterceptTouchListener(OnTouchListener l) {
			mInterceptTouchListener = l;
		}
	}

	/**
	 * Holds the view weakly and posts each state change to the view's handler, so
	 * onServerStateChanged runs on the thread that called setup().
	 */
	private static class ServerStateListener extends ServerManager.ServerStateListener {
		WeakReference<PauseWidgetView> outerPtr;

		public ServerStateListener(PauseWidgetView o) {
			outerPtr = new WeakReference<>(o);
		}

		@Override
		public void onStateChanged(final int state) {
			LogHelper.log(TAG, "onStateChanged " + state);
			final PauseWidgetView outer = outerPtr.get();
			if (null != outer) {
				outer.mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						outer.onServerStateChanged(state);
					}
				});
			}
		}
	}

}
