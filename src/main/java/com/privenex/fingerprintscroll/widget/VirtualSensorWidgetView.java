/*
 * Builds the content of the virtual sensor overlay, an inflated container whose content area holds
 * one panel with the sensor image, and turns swipes on that image into SwipeGestureProcessor
 * calls. setup must run first, since it creates the handler, the container and the listeners that
 * the other methods use. getView rebuilds the panel on every call and refills the drag handle list
 * that getDragHandles copies out. Color and alpha are stored in base fields at once and applied to
 * the views through a posted runnable. release unregisters the listeners and empties the
 * container.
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
import com.privenex.fingerprintscroll.server.ServerManager;
import com.privenex.fingerprintscroll.server.SwipeGestureProcessor;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;
import com.privenex.taflib.ui.components.overlayor.WidgetViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VirtualSensorWidgetView extends WidgetViewBase {

    private static String TAG = VirtualSensorWidgetView.class.getSimpleName();

    /**
     * Created in setup with no looper argument, so it posts to the looper of the thread that
     * called setup.
     */
    private Handler mUiHandler;

    protected int mActionButtonHeight;
    protected int mActionButtonWidth;

    /**
     * Stays 0 until the first layout pass after setupPanel, when the global layout task records
     * the container's height.
     */
    private int mHeight;

    private ServerStateListener mServerStateListener;
    private OverlayorListener mOverlayorListener;

    /**
     * Refilled by createHomePanel on every panel rebuild, so it only ever names the current panel
     * and its sensor root.
     */
    private WeakArrayList<View> mDragHandlers;
    private SwipeGestureProcessor mSwipeGestureProcessor;

    ViewGroup mWidgetRoot;

    private ViewGroup mPanelContainer;
    private ViewGroup.LayoutParams mPanelLayoutParams;

    ImageView mSensorView;



    public VirtualSensorWidgetView(Context context, WidgetOverlayBase overlay) {
        super(context, overlay);
        init();
    }

    private void init() {
        mDragHandlers = new WeakArrayList<>();
        mSwipeGestureProcessor = new SwipeGestureProcessor();
    }

    /**
     * Must be called before setBackgroundColor, updateAlpha or getView, since they use the handler
     * and views created here. VirtualSensorWidget calls it right after constructing the view.
     */
    public void setup() {
        mUiHandler = new Handler();
        mServerStateListener = new ServerStateListener(this);
        ServerManager.i().addServerStateListener(mServerStateListener);

        mOverlayorListener = new OverlayorListener(this);
        getWidgetOverlay().getOverlayor().addListener(mOverlayorListener);

        mActionButtonWidth = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);
        mActionButtonHeight = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);

        mWidgetRoot = (ViewGroup) View.inflate(getContext(), R.layout.widget_container, null);

        mPanelContainer = (ViewGroup) mWidgetRoot.findViewById(R.id.content);

        mPanelLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    }
    /**
     * Undoes what setup registered and removes the panel; the container and handler are kept.
     */
    public void release() {
        LogHelper.log(TAG, "release");
        ServerManager.i().removeServerStateListener(mServerStateListener);
        getWidgetOverlay().getOverlayor().removeListener(mOverlayorListener);
        mPanelContainer.removeAllViews();
    }

    /**
     * The runnable reads mBackgroundColor when it runs, so after two quick calls both posted
     * runnables apply the later color.
     */
    public void setBackgroundColor(final int color) {
        mBackgroundColor = color;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mPanelContainer.setBackgroundResource(R.drawable.widget_background);
                GradientDrawable bg = (GradientDrawable)mPanelContainer.getBackground();
                bg.setColor(mBackgroundColor);
            }
        });
    }

    /**
     * The runnable uses the alpha argument rather than the field. mSensorView is only set once
     * getView has built the panel.
     */
    public void updateAlpha(final float alpha) {
        mAlpha = alpha;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.setViewAlpha(mPanelContainer, alpha);
                ViewHelper.setViewAlpha(mSensorView, alpha);
            }
        });
    }

    /**
     * Every call throws away the old panel and builds a new one, which also replaces the drag
     * handles, so callers should fetch the handles afterward.
     */
    public ViewGroup getView() {
        setupPanel();
        return mWidgetRoot;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns a snapshot list, so callers cannot change the internal weak list.
     */
    public List<View> getDragHandles() {
        List<View> views = new ArrayList<>();
        for(View v : mDragHandlers) views.add(v);
        return views;
    }

    /**
     * Only logs; state changes are delivered here on the UI handler by ServerStateListener.
     */
    private void onServerStateChanged(int state) {
        LogHelper.log(TAG, "onServerStateChanged ");
    }

    LayoutInflater getInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both the panel and the inflated sensor root become drag handles. The list is cleared first
     * so handles from an earlier panel do not linger.
     */
    protected LinearLayout createHomePanel() {

        WidgetPanel panel = new WidgetPanel(getContext());

        View root = getInflater().inflate(R.layout.virtual_sensor, null);
        mSensorView = root.findViewById(R.id.sensor);


        setupActionButton(mSensorView, R.drawable.ic_virtual_fingerprint, true);

        mDragHandlers.clear();
        mDragHandlers.addUnique(panel);
        mDragHandlers.addUnique(root);

        ViewGroup.LayoutParams buttonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dimension resources override the WRAP_CONTENT size given above.
        buttonLayoutParams.width = (int) mContext.getResources().getDimension(R.dimen.widget_virtualSensor_width);
        buttonLayoutParams.height = (int) mContext.getResources().getDimension(R.dimen.widget_virtualSensor_height);
        panel.addView(root, buttonLayoutParams);

        // Maps the four swipe directions onto the processor; top becomes up and bottom becomes
        // down.
        mSensorView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            void onSwipeRight() {
                LogHelper.log(TAG, "onSwipeRight");
                mSwipeGestureProcessor.onSwipeRight();
            }

            @Override
            void onSwipeLeft() {
                LogHelper.log(TAG, "onSwipeLeft");
                mSwipeGestureProcessor.onSwipeLeft();
            }

            @Override
            void onSwipeTop() {
                LogHelper.log(TAG, "onSwipeTop");
                mSwipeGestureProcessor.onSwipeUp();
            }

            @Override
            void onSwipeBottom() {
                LogHelper.log(TAG, "onSwipeBottom");
                mSwipeGestureProcessor.onSwipeDown();
            }
        });

        return panel;
    }

    /**
     * An icon id of 0 or less leaves the button unchanged. mutate() gives this button a selector
     * drawable whose state is not shared with other users of the same resource.
     */
    private void setupActionButton(ImageView button, int icon, boolean setBg) {

        if (icon > 0) {

            if (setBg) {
                ViewHelper.setBackground(button, ContextCompat.getDrawable(mContext, R.drawable.virtual_sensor_selector).mutate());
            }

            button.setImageDrawable(ContextCompat.getDrawable(mContext, icon));
        }

    }

    /**
     * The layout task is registered before the panel is added, so the height recorded is that of
     * the container holding the new panel. Listeners are notified once the panel is in place.
     */
    private void setupPanel() {
        mPanelContainer.removeAllViews();
        final LinearLayout finalNewPanel = createHomePanel();
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mPanelLayoutParams);
        ViewHelper.addOnGlobalLayoutTask(mPanelContainer, new Runnable() {
            @Override
            public void run() {
                mHeight = mPanelContainer.getHeight();
            }
        });
        mPanelContainer.addView(finalNewPanel, lparams);

        notifyViewUpdatedListeners();
    }


    /**
     * A LinearLayout that reports each intercepted touch to an optional listener without changing
     * how touches are dispatched.
     */
    class WidgetPanel extends LinearLayout {
        public WidgetPanel(Context context) {
            super(context);
        }

        public WidgetPanel(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public WidgetPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        View.OnTouchListener mInterceptTouchListener;

        /**
         * Passes every touch to the listener on a later loop pass without consuming it; the
         * framework recycles ev after dispatch, so the listener gets a copy. Interception stays
         * with the default LinearLayout behavior.
         */
        @Override
        public boolean onInterceptTouchEvent(final MotionEvent ev) {
            final MotionEvent copy = MotionEvent.obtain(ev);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mInterceptTouchListener != null) {
                        mInterceptTouchListener.onTouch(WidgetPanel.this, copy);
                    }
                    copy.recycle();
                }
            });
            return super.onInterceptTouchEvent(ev);
        }

        public void setOnInterceptTouchListener(View.OnTouchListener listener) {
            mInterceptTouchListener = listener;
        }
    }


    private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<VirtualSensorWidgetView> outerPtr;
        public OverlayorListener(VirtualSensorWidgetView outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPositionChanged() {
            VirtualSensorWidgetView outer = outerPtr.get();
        }
    }

    /**
     * Forwards server state changes to the view's UI handler and does nothing if the view has
     * already been collected.
     */
    private static class ServerStateListener extends ServerManager.ServerStateListener {
        WeakReference<VirtualSensorWidgetView> outerPtr;
        public ServerStateListener(VirtualSensorWidgetView outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onStateChanged(final int state) {
            LogHelper.log(TAG, "onStateChanged "+state);
            final VirtualSensorWidgetView outer = outerPtr.get();
            if (outer != null) {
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
