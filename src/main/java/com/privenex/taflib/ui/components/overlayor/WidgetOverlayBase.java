/*
 * Base for a floating widget: it holds an Overlayor and an attached WidgetViewBase, and exposes
 * show, hide and pin. The *OnUi variants post their work to the main looper so they can be called
 * from any thread. show and hide are empty here for subclasses to fill. As the view's listener, it
 * passes the view's drag handles to the Overlayor on each update.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WidgetOverlayBase implements WidgetViewBase.Listener {
    private static String TAG =WidgetOverlayBase.class.getSimpleName();
    private Context mContext;
    protected Overlayor mOverlayor;
    private Handler mUiHandler;
    protected WidgetViewBase mWidgetView;
    private Object mShowMutex;

    public WidgetOverlayBase(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        mOverlayor = new Overlayor(mContext);
        mUiHandler = new Handler(Looper.getMainLooper());
        mShowMutex = new Object();
    }

    public void pinOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayor.pin();
            }
        });
    }


    /**
     * show runs later on the main thread, not before this method returns.
     */
    public void showOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void show() {

    }



    public void hideOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    public void hide() {

    }

    public Overlayor getOverlayor() {
        return mOverlayor;
    }

    /**
     * Registers this object so onWidgetViewUpdated fires when the view reports changes.
     */
    protected void setupWidgetView(WidgetViewBase widgetView) {
        mWidgetView = widgetView;
        mWidgetView.addListener(this);
    }

    /**
     * The null check makes repeated calls harmless; the view is unregistered before it is
     * released.
     */
    protected void release() {
        if (mWidgetView != null) {
            mWidgetView.removeListener(this);
            mWidgetView.release();
            mWidgetView = null;
        }
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void onWidgetViewUpdated() {
        if (mWidgetView!= null) {
            mOverlayor.setDragHandles(mWidgetView.getDragHandles());
        }
        // Runs even without a widget view, so the drag state is reset on every update.
        mOverlayor.resetTouchDrag();
    }

}
