/*
 * Shows and hides one floating overlay widget, with its content supplied by a PauseWidgetView, and
 * keeps it in step with the widget settings. show() builds the pinned-edge images and a fresh
 * widget view, hands the content and drag handles to the overlayor, places it at the saved
 * position and subscribes to preference changes. hide() undoes those steps in reverse. Both run
 * under mShowMutex and are guarded by mIsShowing, so repeated calls do nothing. Preference changes
 * and pin requests are posted to the main thread. Every listener holds the widget only through a
 * WeakReference.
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
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class PauseWidget extends WidgetOverlayBase {
    private static String TAG = PauseWidget.class.getSimpleName();
    PrefsListener mPrefsListener;
    private Handler mUiHandler;
    private ImageView mRightPinnedView;
    private ImageView mLeftPinnedView;
    /**
     * Written only inside show() and hide() while holding mShowMutex, and read under the same lock
     * in isShowing().
     */
    private volatile boolean mIsShowing = false;
    private Object mShowMutex;
    private PinnedViewTouchListener mPinnedViewTouchListener;

    /**
     * Created lazily by i() from the application context.
     */
    private static PauseWidget sInstance = null;
    private OverlayorListener mOverlayorListener;


    public static enum WidgetOrientation{
        VERTICAL(1),
        HORIZONTAL(2)
        ;

        private int value;
        WidgetOrientation(int val){
            value =val;
        }
        public int getValue(){return value;}
        /**
         * Filled once by the static block below with every constant, keyed by its stored int.
         */
        private static final Map<Integer,WidgetOrientation> lookup = new HashMap<Integer, WidgetOrientation>();
        static{for(WidgetOrientation s : EnumSet.allOf(WidgetOrientation.class)) lookup.put(s.getValue(), s);}

        /**
         * Returns the orientation for a stored value. Unknown values fall back to 1, VERTICAL.
         */
        public static WidgetOrientation parse(int val){
            // For example, parse(2) gives HORIZONTAL, while parse(5) misses the map and recurses
            // as parse(1). The recursion always stops because 1 is in the map.
            WidgetOrientation ret = lookup.get(val);
            if (null == ret){
                ret = parse(1);
            }
            return ret;
        }

    };

    public PauseWidget(Context context) {
        super(context);
        init();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PauseWidget i() {
        if (sInstance == null) {
            sInstance = new PauseWidget(App.getContext());
        }
        return sInstance;
    }

    /**
     * Runs once per instance, so the same listener objects are added by each show() and removed by
     * each hide().
     */
    private void init() {
        mShowMutex = new Object();
        mUiHandler = new Handler(Looper.getMainLooper());
        mIsShowing = false;
        mPinnedViewTouchListener = new PinnedViewTouchListener(this);
        mOverlayorListener = new OverlayorListener(this);
        mPrefsListener = new PrefsListener(this);
    }

    @Override
    public void pinOnUi() {
        // Posting to the main looper lets callers on any thread request pinning.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayor.pin();
            }
        });

    }

    /**
     * The int is a transparency percentage that is turned into opacity: 0 gives 1.0, 30 gives 0.7
     * and 100 gives 0.0.
     */
    public void updateWidgetAlpha(int alpha) {

        float _alpha = 1f - (alpha / 100f);

        mWidgetView.updateAlpha(_alpha);

    }

    public void updateWidgetAlpha(float alpha) {
        mWidgetView.updateAlpha(alpha);
    }


    /**
     * Both pinned images get the unpressed alpha from getPinnedViewAlpha, so the 70% cap applies
     * here as well.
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

            // Calling show() while already showing leaves everything unchanged.
            if (mIsShowing) {
            } else {
                // The images and the widget view must exist before the overlayor is given the
                // content view and drag handles below.
                setupPinnedViews();
                setupWidgetView();

                mOverlayor.setContentView(mWidgetView.getView());
                mOverlayor.setDragHandles(mWidgetView.getDragHandles());
                // Pinning on both sides is turned off, although the pin sensitivity and the
                // pinned-view touch listener are still configured.
                mOverlayor.enableRightPinning(false);
                mOverlayor.enableLeftPinning(false);

                mOverlayor.setPinnedViewTouchListener(mPinnedViewTouchListener);
                mOverlayor.setLeftPinSensitivity(0.1F);
                mOverlayor.setRightPinSensitivity(0.1F);
                mOverlayor.addListener(mOverlayorListener);

                // Restores the position that OverlayorListener.onPreHide last stored.
                Point pos = Server.i().settings().getWidgetPos();
                mOverlayor.show(pos.x, pos.y);

                // Preference updates are subscribed only while the widget is shown, and the flag
                // is set last, after setup has finished.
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
            // Calling hide() when not showing does nothing.
            if (!mIsShowing) {
            } else {
                // The preference subscription is dropped before the overlay is torn down.
                App.settings().removePrefsListener(mPrefsListener);
                mOverlayor.hide();
                mOverlayor.release();
                // The images are rebuilt by the next show(), so they are dropped here.
                mRightPinnedView = null;
                mLeftPinnedView = null;
                release();
                mIsShowing = false;
                LogHelper.log(TAG, "hide end");
            }
        }

    }

    /**
     * Forwards a preference key to the widget on the main thread, but only if the widget still
     * exists and is showing when the change arrives.
     */
    static class PrefsListener implements BasePrefsHelperMultiProcess.PrefsListener {
        WeakReference<PauseWidget> outerPtr;

        public PrefsListener(PauseWidget o) {
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public void onPrefChanged(final String key) {
            final PauseWidget outer = outerPtr.get();
            if (null != outer) {
                if (outer.isShowing()) {
                    if (null != outer.mUiHandler) {
                        outer.mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                outer.onPrefChanged(key);
                            }

                        });
                    }

                }
            }
        }
    }

    /**
     * Only the transparency and background-color keys have an effect, and other keys are ignored.
     * After either change, the drag handles are sent to the overlayor again.
     */
    protected void onPrefChanged(String key) {
        boolean needsUpdate = false;
        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
            updatePinnedWidgetAlpha();
            needsUpdate = true;
        } else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            mWidgetView.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
            needsUpdate = true;
        }

        if (needsUpdate) {
            mOverlayor.setDragHandles(mWidgetView.getDragHandles());
        }


    }

    /**
     * A pressed image is fully opaque. Otherwise the transparency setting is inverted and capped
     * at 70%: transparency 20 gives 80, which is capped to 0.70, and transparency 50 gives 0.50.
     */
    private float getPinnedViewAlpha(boolean pressed) {
        final int MAX_ALPHA = 70;

        float alpha;

        if (pressed) {
            alpha = 1F;
        } else {
            // The setting has to be reversed, The user choose the transparency
            int alphaPref = 100 - Server.i().settings().getWidgetTransparency();
            if (alphaPref >= MAX_ALPHA) alphaPref = MAX_ALPHA;
            alpha = alphaPref / 100F;
        }

        return alpha;
    }

    /**
     * New images are created on each show() with the current unpressed alpha.
     */
    void setupPinnedViews() {
        float alpha = getPinnedViewAlpha(false);

        mRightPinnedView = new ImageView(getContext());
        mRightPinnedView.setImageResource(R.drawable.ic_widget_right_pinned);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);

        mLeftPinnedView = new ImageView(getContext());
        mLeftPinnedView.setImageResource(R.drawable.ic_widget_left_pinned);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);

    }

    /**
     * A new view is built on each show(). It is set up before its color is set, and transparency
     * is applied only after the view is handed to the base class.
     */
    void setupWidgetView() {
        PauseWidgetView wv = new PauseWidgetView(getContext(), this);
        wv.setup();
        wv.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
        super.setupWidgetView(wv);
        updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
    }


    ////////////////// PinnedViewTouchListener ////////
    static class PinnedViewTouchListener implements View.OnTouchListener {
        WeakReference<PauseWidget> outerPtr;

        public PinnedViewTouchListener(PauseWidget o) {
            outerPtr = new WeakReference<>(o);
        }

        /**
         * ACTION_DOWN makes the touched image fully opaque, and up, cancel or outside restores the
         * unpressed alpha. Returning false leaves the event unconsumed, so further handling still
         * runs.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            PauseWidget outer = outerPtr.get();
            if (null != outer) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(true));
                } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) ||
                        (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)) {
                    ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(false));
                }
            }
            return false;
        }
    }


    private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<PauseWidget> outerPtr;

        public OverlayorListener(PauseWidget o) {
            outerPtr = new WeakReference<>(o);
        }

        /**
         * Saves the current overlay position to settings, and show() reads it the next time.
         */
        @Override
        public void onPreHide() {
            PauseWidget outer = outerPtr.get();
            if (null != outer) {
                Point widgetPos = outer.mOverlayor.getPosition();
                Server.i().settings().setWidgetPos(widgetPos);

            }
        }
    }

}
