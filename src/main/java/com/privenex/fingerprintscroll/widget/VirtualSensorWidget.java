/*
 * Shows a floating overlay that hosts the virtual sensor view, with two pin indicator images for
 * the left and right edges. Each show builds a fresh widget view and fresh pin images, and each
 * hide tears them down. Both calls are guarded by mShowMutex and mIsShowing, so a repeated call
 * does nothing. While the overlay is showing, a preferences listener posts transparency and
 * background color changes to the main thread. The overlay listener saves position and pinned
 * state before hiding and re-pins on show; show reads the saved position back from settings.
 */
package com.privenex.fingerprintscroll.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.prefs.SettingsHelper;
import com.privenex.fingerprintscroll.server.Server;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;

import java.lang.ref.WeakReference;

public class VirtualSensorWidget extends WidgetOverlayBase {

    /**
     * Created lazily by i() with the application context and kept for the life of the process.
     */
    private static VirtualSensorWidget sInstance;
    private static String TAG = VirtualSensorWidget.class.getSimpleName();

    /**
     * Written only while mShowMutex is held; it is true from the end of a show until the next
     * hide.
     */
    private volatile boolean mIsShowing = false;
    PrefsListener mPrefsListener;
    private Handler mUiHandler;
    private Object mShowMutex;

    private OverlayorListener mOverlayorListener;
    private PinnedViewTouchListener mPinnedViewTouchListener;

    private ImageView mRightPinnedView;
    private ImageView mLeftPinnedView;






    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized VirtualSensorWidget i() {
        if (sInstance == null) {
            sInstance = new VirtualSensorWidget(App.getContext());
        }
        return sInstance;
    }

    public VirtualSensorWidget(Context context) {
        super(context);
        init();
    }

    /**
     * The handler is bound to the main looper, so listener callbacks arriving on other threads run
     * their view updates on the UI thread.
     */
    private void init() {
        mShowMutex = new Object();
        mUiHandler = new Handler(Looper.getMainLooper());
        mIsShowing = false;

        mPinnedViewTouchListener = new PinnedViewTouchListener(this);
        mOverlayorListener = new OverlayorListener(this);
        mPrefsListener = new PrefsListener(this);
    }

    /**
     * Treats the argument as a transparency percentage and turns it into opacity, for example 30
     * gives 1 - 0.30 = 0.7, 0 gives fully opaque and 100 gives fully transparent.
     */
    public void updateWidgetAlpha(int alpha) {
        float _alpha = (1 - (alpha / 100f));
        mWidgetView.updateAlpha(_alpha);
    }

    public void updateWidgetAlpha(float alpha) {
        mWidgetView.updateAlpha(alpha);
    }

    /**
     * The pin images exist only between show and hide, since setupPinnedViews creates them and
     * hide sets them to null.
     */
    public void updatePinnedWidgetAlpha() {
        float alpha = getPinnedViewAlpha(false);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);
    }


    public boolean isShowing() {
        synchronized (mShowMutex) {
            return mIsShowing;
        }
    }

    @Override
    public void show() {
        LogHelper.log(TAG, "show");
        synchronized (mShowMutex) {
            LogHelper.log(TAG, "mIsShowing " + mIsShowing);
            // A second show while already showing skips all setup, so the overlay and its
            // listeners are never registered twice.
            if (!mIsShowing) {
                setupPinnedViews();
                setupWidgetView();

                mOverlayor.setContentView(mWidgetView.getView());
                mOverlayor.setContentView(mWidgetView.getView());
                // getView in the line above rebuilds the panel and its drag handle list, so the
                // handles must be fetched after it.
                mOverlayor.setDragHandles(mWidgetView.getDragHandles());

                mOverlayor.setRightPinnedView(mRightPinnedView);
                mOverlayor.enableRightPinning(true);
                mOverlayor.setLeftPinnedView(mLeftPinnedView);
                mOverlayor.enableLeftPinning(true);
                mOverlayor.setPinnedViewTouchListener(mPinnedViewTouchListener);
                mOverlayor.setLeftPinSensitivity(.1f);
                mOverlayor.setRightPinSensitivity(.1f);

                // The listener is added before show so that onShow can re-pin the overlay from the
                // saved pinned state.
                mOverlayor.addListener(mOverlayorListener);
                // This is the position that OverlayorListener.onPreHide saved the last time the
                // overlay was hidden.
                Point pos = Server.i().settings().getVirtualSensorPos();
                mOverlayor.show(pos.x, pos.y);

                // Preference changes are listened to only while showing; the flag is set last,
                // once setup has finished.
                App.settings().addPrefsListener(mPrefsListener);
                mIsShowing = true;
            }
        }
    }

    @Override
    public void hide() {
        LogHelper.log(TAG, "hide");
        synchronized (mShowMutex) {
            LogHelper.log(TAG, "hide start");
            if (mIsShowing) {
                // Unregistering first stops new preference changes from being posted for a widget
                // that is being torn down.
                App.settings().removePrefsListener(mPrefsListener);
                mOverlayor.hide();
                mOverlayor.release();

                mRightPinnedView = null;
                mLeftPinnedView = null;

                release();
                mIsShowing = false;

                LogHelper.log(TAG, "hide end");

            }
        }
    }

    /**
     * Reached on the main thread through PrefsListener, and any other key is ignored. Either
     * handled key re-sends the current drag handles to the overlay.
     */
    protected void onPrefChanged(String key) {
        boolean needsUpdate = false;
        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
            updatePinnedWidgetAlpha();
            needsUpdate = true;
        } else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)){
            mWidgetView.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
            needsUpdate = true;
        }
        if (needsUpdate) {
            mOverlayor.setDragHandles(mWidgetView.getDragHandles());
        }
    }

    /**
     * A pressed view is fully opaque. Otherwise opacity is 100 minus the transparency, capped at
     * 70 and then scaled: transparency 10 gives 90, capped to 70, so 0.7; transparency 50 gives
     * 0.5.
     */
    private float getPinnedViewAlpha(boolean pressed) {
        final int MAX_ALPHA = 70;
        float alpha;
        if (pressed) {
            alpha = 1;
        } else {
            int alphaPref = 100 - Server.i().settings().getWidgetTransparency();
            alphaPref = Math.min(alphaPref, MAX_ALPHA);
            alpha = alphaPref / 100f;
        }
        return alpha;
    }

    /**
     * New views are created on every show because hide drops the previous ones.
     */
    void setupPinnedViews() {
        float alpha = getPinnedViewAlpha(false);

        mRightPinnedView = new ImageView(getContext()) ;
        mRightPinnedView.setImageResource(R.drawable.ic_widget_right_pinned);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);

        mLeftPinnedView = new ImageView(getContext()) ;
        mLeftPinnedView.setImageResource(R.drawable.ic_widget_left_pinned);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);

    }

    /**
     * The alpha is applied after the base class receives wv, because updateWidgetAlpha goes
     * through mWidgetView.
     */
    void setupWidgetView() {
        VirtualSensorWidgetView wv = new VirtualSensorWidgetView(getContext(), this);
        wv.setup();
        wv.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
        super.setupWidgetView(wv);
        updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
    }



    /**
     * Holds the widget weakly; a change is dropped if the widget is gone, not showing, or has no
     * handler.
     */
    static class PrefsListener implements BasePrefsHelperMultiProcess.PrefsListener {
        WeakReference<VirtualSensorWidget> outerPtr;
        public PrefsListener(VirtualSensorWidget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPrefChanged(String key) {
            final VirtualSensorWidget outer = outerPtr.get();
            if (outer != null && outer.isShowing() && outer.mUiHandler != null) {
                outer.mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        outer.onPrefChanged(key);
                    }
                });
            }
        }
    }

    /**
     * Raises a pinned image to full opacity on down and restores the capped alpha on up, outside
     * or cancel. It returns false so the touch is not consumed and can still reach other handlers.
     */
    static class PinnedViewTouchListener implements View.OnTouchListener {
        WeakReference<VirtualSensorWidget> outerPtr;
        public PinnedViewTouchListener(VirtualSensorWidget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean consumed = false;
            VirtualSensorWidget outer = outerPtr.get();
            if (outer != null) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(true));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL )
                {
                    ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(false));
                }
            }


            return consumed;
        }
    }


    /**
     * Remembers placement across hide and show: onPreHide writes the pinned flag and position to
     * settings, and onShow re-pins if the flag was set.
     */
    private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<VirtualSensorWidget> outerPtr;

        public OverlayorListener(VirtualSensorWidget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPreHide() {
            VirtualSensorWidget outer = outerPtr.get();
            if (outer != null) {
                // Position and pin state are read here, before the overlay finishes hiding.
                Point widgetPos = outer.mOverlayor.getPosition();
                Server.i().settings().setVirtualSensorPinned(outer.mOverlayor.isPinned());
                Server.i().settings().setVirtualSensorPos(widgetPos);
            }
        }

        @Override
        public void onShow() {
            VirtualSensorWidget outer = outerPtr.get();
            if (outer != null) {
                if (Server.i().settings().getVirtualSensorPinned()) {
                    outer.mOverlayor.pin();
                }
            }
        }

    }
}
